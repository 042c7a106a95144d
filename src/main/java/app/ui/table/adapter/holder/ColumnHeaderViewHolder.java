/*
 * Holds one column header view of the report table and shows a ColumnHeaderItem's caption in its
 * column_header_textView.
 */
package app.ui.table.adapter.holder;

import android.view.View;
import android.widget.TextView;

import app.ui.table.adapter.item.ColumnHeaderItem;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractColumnHeaderViewHolder;

public class ColumnHeaderViewHolder extends AbstractColumnHeaderViewHolder {
    private final TextView textView;
    private final TableView tableView;

    public ColumnHeaderViewHolder(View itemView, TableView tableView) {
        super(itemView);
        this.tableView = tableView;
        // The lookup runs once when the holder is made; column_header_textView must exist in the
        // header layout, or textView is null and bind fails.
        textView = itemView.findViewById(R.id.column_header_textView);
    }

    /**
     * Header views are reused across columns, so each bind replaces the caption left from the
     * previous one.
     */
    public void bind(ColumnHeaderItem item, int columnPosition) {
        textView.setText(item.getText());
    }
}
