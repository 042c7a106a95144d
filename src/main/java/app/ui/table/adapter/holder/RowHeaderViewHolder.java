/*
 * Holds one row header view; its TextView is public, so the adapter sets the row label directly
 * rather than through a bind method.
 */
package app.ui.table.adapter.holder;

import android.view.View;
import android.widget.TextView;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractViewHolder;

public class RowHeaderViewHolder extends AbstractViewHolder {
    public TextView textView;

    public RowHeaderViewHolder(View itemView) {
        super(itemView);
        // row_header_textview must exist in the row header layout, or textView is null.
        textView = itemView.findViewById(R.id.row_header_textview);
    }
}
