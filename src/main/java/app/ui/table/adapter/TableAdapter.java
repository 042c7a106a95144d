/*
 * Adapts a list of text rows to the custom TableView. setData passes the rows to a TableDataModel,
 * which splits them into column headers, numbered row headers and cell rows, and the three lists
 * are handed to the base adapter. The base class then calls the create and bind methods below for
 * each header and cell. Every item uses view type 0, so each part has a single layout. The corner
 * view carries a menu icon that opens scroll shortcuts for this table.
 */
package app.ui.table.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.model.StringList;
import app.ui.menu.ScrollMenu;
import app.ui.table.adapter.holder.CellViewHolder;
import app.ui.table.adapter.holder.ColumnHeaderViewHolder;
import app.ui.table.adapter.holder.RowHeaderViewHolder;
import app.ui.table.adapter.item.CellItem;
import app.ui.table.adapter.item.ColumnHeaderItem;
import app.ui.table.adapter.item.RowHeaderItem;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractColumnHeaderViewHolder;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractTableAdapter;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractViewHolder;

import java.util.List;

public class TableAdapter extends AbstractTableAdapter<ColumnHeaderItem, RowHeaderItem, CellItem> {
    private TableDataModel dataModel;
    private TableView tableView;

    public TableAdapter(TableView tableView) {
        this.dataModel = new TableDataModel();
        this.tableView = tableView;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateCornerView(ViewGroup parent) {
        // Inflated without a parent, which is what the InflateParams lint suppression covers.
        final View cornerView = LayoutInflater.from(G.appContext).inflate(R.layout.tableview_corner_layout, null, false);
        ImageView corner = cornerView.findViewById(R.id.tableViewMenu);
        corner.setImageResource(R.drawable.menu);
        // A new ScrollMenu is built on each tap because it sets its item visibility only in its
        // constructor, so it must read the scroll position at the moment of the tap.
        corner.setOnClickListener(view -> new ScrollMenu(tableView, corner).show());
        return cornerView;
    }

    @Override
    public int getColumnHeaderItemViewType(int columnPosition) {
        return 0;
    }

    @Override
    public int getRowHeaderItemViewType(int rowPosition) {
        return dataModel.getViewType(rowPosition);
    }

    @Override
    public int getCellItemViewType(int columnPosition) {
        return 0;
    }

    @Override
    public AbstractColumnHeaderViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.appContext);
        View view = inflater.inflate(R.layout.tableview_column_header_layout, parent, false);
        // Column header holders receive the table view from the base adapter's getTableView, not
        // the field set in the constructor.
        return new ColumnHeaderViewHolder(view, getTableView());
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, ColumnHeaderItem columnHeaderItem, int columnPosition) {
        ColumnHeaderViewHolder columnHeaderViewHolder = (ColumnHeaderViewHolder) holder;
        columnHeaderViewHolder.bind(columnHeaderItem, columnPosition);
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.appContext);
        View view = inflater.inflate(R.layout.tableview_row_header_layout, parent, false);
        return new RowHeaderViewHolder(view);
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, RowHeaderItem rowHeaderItem, int rowPosition) {
        RowHeaderViewHolder rowHeaderViewHolder = (RowHeaderViewHolder) holder;
        // Row header text is the 1-based row number produced by the data model.
        rowHeaderViewHolder.textView.setText(rowHeaderItem.getText());
    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.appContext);
        View view = inflater.inflate(R.layout.tableview_cell_layout, parent, false);
        return new CellViewHolder(view);
    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, CellItem cellItem, int columnPosition, int rowPosition) {
        // onCreateCellViewHolder only creates CellViewHolder instances, so this check passes for
        // holders made here and skips any others.
        if (holder instanceof CellViewHolder) {
            CellViewHolder cellViewHolder = (CellViewHolder) holder;
            cellViewHolder.bind(cellItem, columnPosition);
        }
    }

    /**
     * tableRows must hold at least the title item, because load reads item 0.
     */
    public void setData(List<StringList> tableRows) {
        // load must run first: the three getters return null until it has built the lists.
        dataModel.load(tableRows);
        setAllItems(dataModel.getColumnHeaders(), dataModel.getRowHeaders(), dataModel.getCells());
    }
}
