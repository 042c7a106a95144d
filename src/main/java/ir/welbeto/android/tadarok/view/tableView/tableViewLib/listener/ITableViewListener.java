/*
 * Callback interface through which the table reports a tapped cell with its holder, column and
 * row.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib.listener;

import androidx.recyclerview.widget.RecyclerView;

/** Told of taps on the table's cells. */
public interface ITableViewListener {
    void onCellClicked(RecyclerView.ViewHolder cellView, int column, int row);
}
