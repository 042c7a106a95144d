/*
 * Holds the three data sets a TableView displays, and declares the hooks a subclass fills in to
 * make and bind the corner, header and cell views. setAllItems swaps all three lists at once and
 * then asks a linked table to refresh, so the table redraws from one consistent set. The getters
 * return the stored lists themselves. A change made through them is not shown until something
 * refreshes the table.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter;

import android.view.View;
import android.view.ViewGroup;

import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies a TableView with its column headers (CH), row headers (RH) and cells (C, one list per
 * row), and makes and binds their views.
 */
public abstract class AbstractTableAdapter<CH, RH, C> {
    private TableView tableView;
    /**
     * The lists start empty, so the getters return a non-null list before setAllItems is first
     * called.
     */
    private List<CH> columnHeaders = new ArrayList<>();
    private List<RH> rowHeaders = new ArrayList<>();
    private List<List<C>> cells = new ArrayList<>();

    public abstract View onCreateCornerView(ViewGroup parent);

    public abstract int getColumnHeaderItemViewType(int columnPosition);

    public abstract int getRowHeaderItemViewType(int rowPosition);

    /**
     * Cell view types depend only on the column, so every cell of one column shares a holder type.
     */
    public abstract int getCellItemViewType(int columnPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItem, int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItem, int rowPosition);

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItem, int columnPosition, int rowPosition);

    public TableView getTableView() {
        return tableView;
    }

    /** Called by TableView.setAdapter. */
    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    /** Replaces everything the table shows. */
    public void setAllItems(List<CH> columnHeaders, List<RH> rowHeaders, List<List<C>> cells) {
        // The lists are stored as given, not copied, and a null argument is stored as well and
        // later returned by its getter.
        this.columnHeaders = columnHeaders;
        this.rowHeaders = rowHeaders;
        this.cells = cells;
        // With no table linked yet, the lists are only stored and nothing redraws.
        if (tableView != null) tableView.refresh();
    }

    public List<CH> getColumnHeaderItems() {
        return columnHeaders;
    }

    public List<RH> getRowHeaderItems() {
        return rowHeaders;
    }

    public List<List<C>> getCellItems() {
        return cells;
    }
}
