/*
 * Lists stored descriptions numbered from 1 and lets the user delete one or pick one. Deleting
 * removes the entry from the shared descriptions list and its linked rows in the
 * descriptionsFactor table through a DatabaseManager built on the app database. Picking stores the
 * text in factorDescription and then opens AcceptStockActivity.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.model.NamedCount;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;

import java.util.ArrayList;

public class DescriptionAdapter extends RecyclerView.Adapter<DescriptionAdapter.DescriptionHolder> {

    /**
     * Each adapter instance builds its own DatabaseManager over G.database.
     */
    private  DatabaseManager repository = new DatabaseManager(G.database);
    private ArrayList<NamedCount> items;

    public DescriptionAdapter(ArrayList<NamedCount> items) {
        this.items = items;
    }

    @Override
    public DescriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_description, parent, false);
        return new DescriptionHolder(view);
    }

    @Override
    public void onBindViewHolder(DescriptionHolder holder, @SuppressLint("RecyclerView") int position) {
        NamedCount desc = items.get(position);
        // Row numbers are 1-based, so position 0 shows "1".
        holder.indexView.setText((position + 1) + "");
        holder.descView.setText(desc.text);

        // Removes index position from descriptions rather than from items. Also deletes the
        // descriptionsFactor rows whose descrptionId equals desc.id.
        holder.deleteButton.setOnClickListener(v -> {
            G.descriptions.remove(position);
            repository.delete("descriptionsFactor", "descrptionId=" + desc.id);
            // Rebinding every row renumbers the rows after the deleted one.
            notifyDataSetChanged();
        });

        holder.rootLayout.setOnClickListener(v -> {
            // The chosen text is handed over through factorDescription before AcceptStockActivity
            // starts.
            G.factorDescription = desc.text;
            AppUtils.openActivity(AcceptStockActivity.class, 1);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row views looked up once when adapter_description is inflated.
     */
    class DescriptionHolder extends RecyclerView.ViewHolder {
        public ViewGroup rootLayout;
        public TextView indexView;
        public TextView descView;
        public LinearLayout deleteButton;

        public DescriptionHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root_layout);
            indexView = itemView.findViewById(R.id.txt_row);
            descView = itemView.findViewById(R.id.txt_desc);
            deleteButton = itemView.findViewById(R.id.img_delete);
        }
    }
}
