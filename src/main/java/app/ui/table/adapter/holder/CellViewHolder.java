/*
 * Holds one report table cell view and shows a CellItem's text in its cell_data TextView.
 */
package app.ui.table.adapter.holder;

import android.view.View;
import android.widget.TextView;

import app.ui.table.adapter.item.CellItem;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractViewHolder;

public class CellViewHolder extends AbstractViewHolder {
    private final TextView textView;

    public CellViewHolder(View itemView) {
        super(itemView);
        // The TextView is found once per holder, so each rebind only sets text instead of
        // searching the layout again.
        textView = itemView.findViewById(R.id.cell_data);
    }

    /**
     * Called on each rebind; the new text replaces whatever the recycled view showed before.
     */
    public void bind(CellItem item, int columnPosition) {
        textView.setText(item.getText());
    }
}
