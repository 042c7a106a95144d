/*
 * Wraps the two layout managers TableView builds: positions are read from the cell list, and jumps
 * move both lists to the same row so headers stay aligned.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Reads and moves the table's vertical position; rows count from 0. */
public class ScrollHandler {
    private final LinearLayoutManager rowHeaderLayout;
    private final LinearLayoutManager cellLayout;

    ScrollHandler(LinearLayoutManager rowHeaderLayout, LinearLayoutManager cellLayout) {
        this.rowHeaderLayout = rowHeaderLayout;
        this.cellLayout = cellLayout;
    }

    public int getFirstVisibleRow() {
        // Both getters return RecyclerView.NO_POSITION when no row is visible, for example when
        // the table is empty.
        return cellLayout.findFirstVisibleItemPosition();
    }

    public int getLastVisibleRow() {
        return cellLayout.findLastVisibleItemPosition();
    }

    /** Brings row into view at the top, or as far up as the list's end allows. */
    public void scrollToRow(int row) {
        rowHeaderLayout.scrollToPositionWithOffset(row, 0);
        cellLayout.scrollToPositionWithOffset(row, 0);
    }
}
