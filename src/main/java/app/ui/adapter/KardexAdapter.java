/*
 * Turns each GeoRecord into one table row: a row number starting at 1, its date and document text,
 * and five numeric cells passed through formatNumber. Rows are colored alternately by position,
 * and the adapter keeps no state beyond the list and the two colors.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.GeoRecord;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

/**
 * Shows GeoRecord rows as a table. inCount goes to ntt-in, inFee to fee-in, outCount to
 * ntt-out, sellFee to fee-out, and balance to the remainder column.
 */
public class KardexAdapter extends RecyclerView.Adapter<KardexAdapter.KardexViewHolder> {

    private int evenRowColor;
    private int oddRowColor;
    /**
     * Held by reference and never changed here, so the caller updates the list and notifies the
     * adapter.
     */
    private ArrayList<GeoRecord> rows;

    public KardexAdapter(ArrayList<GeoRecord> rows) {
        this.evenRowColor = G.appContext.getResources().getColor(R.color.black);
        this.oddRowColor = G.appContext.getResources().getColor(R.color.brown_darken_6);
        this.rows = rows;
    }

    // Zero values are shown as empty cells
    private String formatNumber(double value) {
        // Only an exact "0" from AppUtils.formatNumber is blanked; any other text, negatives
        // included, passes through unchanged.
        String text = AppUtils.formatNumber(value);
        return text.equals("0") ? "" : text;
    }

    @Override
    public void onBindViewHolder(final KardexViewHolder holder, int position) {
        GeoRecord row = rows.get(position);
        // Position 0 shows row number 1.
        holder.rowNumber.setText(position + 1 + "");
        // Appending "" turns a null date or document into the text "null" rather than throwing.
        holder.dateText.setText(row.date + "");
        holder.descText.setText(row.document + "");
        holder.nttInText.setText(formatNumber(row.inCount) + "");
        holder.feeInText.setText(formatNumber(row.inFee) + "");
        holder.nttOutText.setText(formatNumber(row.outCount) + "");
        holder.feeOutText.setText(formatNumber(row.sellFee) + "");
        holder.remainderText.setText(formatNumber(row.balance) + "");
        // Even positions (0, 2, 4 ...) take the black evenRowColor and odd positions take
        // brown_darken_6.
        if (position % 2 == 0) {
            holder.rootGroup.setBackgroundColor(evenRowColor);
        } else {
            holder.rootGroup.setBackgroundColor(oddRowColor);
        }
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    @Override
    public KardexViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_kardex, parent, false);
        return new KardexViewHolder(view);
    }

    /**
     * As an inner class rather than a static one, each holder keeps a reference to its adapter
     * instance.
     */
    class KardexViewHolder extends RecyclerView.ViewHolder {

        ViewGroup rootGroup;
        TextView rowNumber, dateText, descText, nttInText, feeInText, nttOutText, feeOutText, remainderText;

        public KardexViewHolder(View view) {
            super(view);
            // The root is looked up by id, so the row color goes on k_root rather than on the
            // inflated view itself.
            rootGroup = view.findViewById(R.id.k_root);
            rowNumber = view.findViewById(R.id.k_row);
            dateText = view.findViewById(R.id.k_date);
            descText = view.findViewById(R.id.k_desc);
            nttInText = view.findViewById(R.id.k_ntt_in);
            feeInText = view.findViewById(R.id.k_fee_in);
            nttOutText = view.findViewById(R.id.k_ntt_out);
            feeOutText = view.findViewById(R.id.k_fee_out);
            remainderText = view.findViewById(R.id.k_ntt_remainder);
        }

    }
}
