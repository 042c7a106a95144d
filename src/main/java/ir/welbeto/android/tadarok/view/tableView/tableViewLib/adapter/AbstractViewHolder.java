/*
 * Shared base for column headers, row headers and cells, so the adapter's bind methods accept any
 * of them; it only passes the view to RecyclerView.ViewHolder.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holder of one table view: a column header, a row header or a cell. */
public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {
    public AbstractViewHolder(View itemView) {
        super(itemView);
    }
}
