/*
 * Serves a fixed statement table to a RecyclerView. onCreateViewHolder inflates a row layout and
 * caches its four TextViews in the holder, and onBindViewHolder fills and colours them for one
 * position. The row count and each bound row are read directly from the list passed to the
 * constructor.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.FactorRow;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

/**
 * Shows one row per FactorRow: a 1-based row number, the name, the unit (blank when it is "0")
 * and the formatted price. Every cell gets the same rowColor background.
 */
public class StatementAdapter extends RecyclerView.Adapter<StatementAdapter.StatementViewHolder> {

    /**
     * Stored by reference, not copied, so later changes to the caller's list reach getItemCount
     * and binding; RecyclerView still has to be notified before rows are redrawn.
     */
    private ArrayList<FactorRow> factorRows;
    private int rowColor;

    class StatementViewHolder extends RecyclerView.ViewHolder {
        TextView rowNumberText;
        TextView itemNameText;
        TextView itemNttText;
        TextView itemFiText;

        public StatementViewHolder(View itemView) {
            super(itemView);
            rowNumberText = itemView.findViewById(R.id.stm_row);
            itemNameText = itemView.findViewById(R.id.stm_vs);
            itemNttText = itemView.findViewById(R.id.stm_ntt);
            itemFiText = itemView.findViewById(R.id.stm_fi);
        }
    }

    public StatementAdapter(ArrayList<FactorRow> factorRows, int rowColor) {
        this.factorRows = factorRows;
        this.rowColor = rowColor;
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(StatementViewHolder holder, int position) {

        final FactorRow item = factorRows.get(position);
        // Evaluated left to right: the int sum comes first, then the concatenation, so position 0
        // shows "1" rather than "01".
        holder.rowNumberText.setText(position + 1 + "");
        holder.itemNameText.setText(item.name);
        holder.itemNttText.setText(blankIfZero(item.quantity));
        // Concatenating "" makes the setText argument a String whatever type formatNumber returns.
        holder.itemFiText.setText(AppUtils.formatNumber(item.price) + "");
        // Colours are set on each bind, so a recycled holder never keeps a colour from an earlier
        // row.
        holder.rowNumberText.setBackgroundColor(rowColor);
        holder.itemNameText.setBackgroundColor(rowColor);
        holder.itemNttText.setBackgroundColor(rowColor);
        holder.itemFiText.setBackgroundColor(rowColor);


    }

    /**
     * Returns "" only for the exact string "0"; values such as "0.0" or " 0" are shown as they
     * are. A null quantity throws NullPointerException here.
     */
    private String blankIfZero(String quantity) {

        String result = "";
        if (!quantity.equals("0"))
            result = quantity;
        return result;
    }

    @Override
    public int getItemCount() {

        return factorRows.size();
    }

    @Override
    public StatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, which RecyclerView does itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_statement_dt_factor, parent, false);

        return new StatementViewHolder(view);
    }

}
