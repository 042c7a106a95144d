package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.StyleConfig;
import app.recycler.ViewHolderBinder;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for reorderable accept-stock rows. Moves arrive through SwipeCallback.SwipeListener,
 * and a touch on the row number hands the holder to the ViewHolderBinder.
 */
public class AcceptStockAdapter extends RecyclerView.Adapter<AcceptStockAdapter.AcceptStockHolder>
        implements SwipeCallback.SwipeListener {

    private ViewHolderBinder dragStarter;
    private ArrayList<StyleConfig> items;

    public AcceptStockAdapter(ArrayList<StyleConfig> items, ViewHolderBinder dragStarter) {
        this.dragStarter = dragStarter;
        this.items = items;
    }

    /**
     * Nothing is done when a row is picked up; rows are never removed here.
     */
    @Override
    public void onItemSelected(AcceptStockHolder holder) {
    }

    /**
     * Moves by adjacent swaps so every row between the two positions shifts by one, e.g. moving 0
     * to 3 turns A B C D into B C D A.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition)
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * After a drag all rows are rebound, so numbers match the new order. Each stockItems entry
     * then gets as lineIndex the index of the first factorLines entry with the same stockId.
     * Entries with no match keep their old lineIndex.
     */
    @Override
    public void onItemClear(AcceptStockHolder holder) {
        notifyDataSetChanged();
        for (int i = 0; i < G.stockItems.size(); i++)
            for (int j = 0; j < G.factorLines.size(); j++)
                if (G.stockItems.get(i).stockId == G.factorLines.get(j).stockId) {
                    G.stockItems.get(i).lineIndex = j;
                    break;
                }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AcceptStockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_accept_stock, parent, false);
        return new AcceptStockHolder(view);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(AcceptStockHolder holder, @SuppressLint("RecyclerView") int position) {

        StyleConfig item = items.get(position);

        // Row numbers are 1-based positions and change whenever the order changes.
        holder.numberView.setText((position + 1) + "");
        holder.nameView.setText(item.name);

        holder.priceView.setText(
                SellPriceHelper.priceText(item)
        );
        holder.exemptBadge.setVisibility(item.exempt ? View.VISIBLE : View.INVISIBLE);

        if (item.selectedQuantity == 0.0f) {
            holder.quantityView.setText("");
            holder.sumView.setText("");
        } else {
            holder.quantityView.setText(AppUtils.formatNumber(item.selectedQuantity));
            holder.sumView.setText(
                    SellPriceHelper.lineTotalText(item)
            );
        }
        // priceChanged turns the price red and stockShort the quantity; either one switches the
        // row to the alert background.
        if (item.priceChanged)
            holder.priceView.setTextColor(G.appContext.getResources().getColor(R.color.red));
        else
            holder.priceView.setTextColor(G.appContext.getResources().getColor(R.color.accountOn));
        if (item.stockShort)
            holder.quantityView.setTextColor(G.appContext.getResources().getColor(R.color.red));
        else
            holder.quantityView.setTextColor(G.appContext.getResources().getColor(R.color.white));


        if (item.stockShort || item.priceChanged)
            holder.rootLayout.setBackgroundResource(R.drawable.backgrand_accept_stock_alert);
        else
            holder.rootLayout.setBackgroundResource(R.drawable.backgrand_accept_stock);

        // Returning false lets the touch continue past this listener after dragStarter is told on
        // ACTION_DOWN.
        holder.numberView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                dragStarter.startDrag(holder);
            }
            return false;
        });

    }

    public class AcceptStockHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        public TextView nameView;
        public TextView quantityView;
        public TextView priceView;
        public TextView sumView;
        public ViewGroup rootLayout;
        public TextView exemptBadge;

        public AcceptStockHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root_accept_stock_adapter);
            numberView = itemView.findViewById(R.id.txt_row);
            nameView = itemView.findViewById(R.id.txt_name);
            quantityView = itemView.findViewById(R.id.txt_Ntt);
            priceView = itemView.findViewById(R.id.txt_Fi);
            sumView = itemView.findViewById(R.id.txt_sum_row);

            exemptBadge = itemView.findViewById(R.id.exempt);

        }
    }

}
