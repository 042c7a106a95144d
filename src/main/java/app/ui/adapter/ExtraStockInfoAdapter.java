/*
 * Shows each RecordInfo as a title and value pair, one row per record, in list order.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.RecordInfo;

import ir.welbeto.android.TadarokApp.R;

import java.util.ArrayList;

public class ExtraStockInfoAdapter extends RecyclerView.Adapter<ExtraStockInfoAdapter.ExtraStockInfoHolder> {

    private ArrayList<RecordInfo> items;

    public ExtraStockInfoAdapter(ArrayList<RecordInfo> items) {
        this.items = items;
    }

    @Override
    public ExtraStockInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_extra_stock_info, parent, false);
        return new ExtraStockInfoHolder(view);
    }

    @Override
    public void onBindViewHolder(ExtraStockInfoHolder holder, int position) {
        RecordInfo recordInfo= items.get(position);

        // The title gets " :" appended and the value a leading space, so a description Weight with
        // value 5 shows as "Weight :" and " 5".
        holder.titleView.setText(recordInfo.description+" :");
        holder.valueView.setText(" "+recordInfo.value);



    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so it keeps no reference to the adapter; it caches the two text views found once per
     * inflated row.
     */
    static class ExtraStockInfoHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView valueView;

        public ExtraStockInfoHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_extra_title);
            valueView = itemView.findViewById(R.id.txt_extra_value);
        }
    }
}
