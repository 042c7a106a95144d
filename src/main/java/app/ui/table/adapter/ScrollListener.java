/*
 * Implements the table view's listener with an empty onCellClicked, so registering it makes cell
 * taps do nothing.
 */
package app.ui.table.adapter;

import androidx.recyclerview.widget.RecyclerView;

import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.listener.ITableViewListener;

/** The report table's tap listener; a tapped cell needs no action. */
public class ScrollListener implements ITableViewListener {
    private final TableView tableView;

    public ScrollListener(TableView tableView) {
        this.tableView = tableView;
    }

    /**
     * Column and row of the tapped cell arrive from the table view and are left unused, so no tap
     * changes any state.
     */
    @Override
    public void onCellClicked(RecyclerView.ViewHolder cellView, int column, int row) {
    }
}
