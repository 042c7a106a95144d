/*
 * Builds a table with a frozen corner and row headers from an AbstractTableAdapter. setAdapter
 * must come first: it hands the adapter this view, installs the corner view and calls refresh,
 * which builds header views, measures every header and every cell to fix columnWidths, then
 * rebinds both lists. CellRowAdapter reads columnWidths while binding rows, and a shared scroll
 * listener guarded by syncing keeps the two vertical lists on the same rows.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractTableAdapter;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter.AbstractViewHolder;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.listener.ITableViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with a header row, a row-header column and the cells. The corner view and the row
 * headers stay in place; the header row and the cell rows scroll sideways together in one
 * HorizontalScrollView, and the row headers scroll up and down with the cell rows. Every column is
 * as wide as its widest header or cell; the row layouts should give row headers and cells one
 * fixed height.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TableView extends LinearLayout {
    // Gets the tallest header height in refresh, so the row-header list below it starts level with
    // the cell list under the header row.
    private final FrameLayout cornerContainer;
    private final RecyclerView rowHeaderRecycler;
    private final LinearLayout columnHeaderRow;
    private final RecyclerView cellRecycler;
    private final ScrollHandler scrollHandler;
    private AbstractTableAdapter adapter;
    private ITableViewListener listener;
    // Pixel width per column, replaced on each refresh; CellRowAdapter indexes it by column, so no
    // bound row may have more cells than it has entries.
    private int[] columnWidths = new int[0];
    // Set while one list copies the other's scroll, because the copied scrollBy fires onScrolled
    // again and would otherwise be echoed back.
    private boolean syncing;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        LinearLayout headerColumn = new LinearLayout(context);
        headerColumn.setOrientation(VERTICAL);
        cornerContainer = new FrameLayout(context);
        headerColumn.addView(cornerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        rowHeaderRecycler = new RecyclerView(context);
        headerColumn.addView(rowHeaderRecycler, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
        addView(headerColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        columnHeaderRow = new LinearLayout(context);
        body.addView(columnHeaderRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        cellRecycler = new RecyclerView(context);
        body.addView(cellRecycler, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
        // Wrapping width lets the body grow to all columns so the HorizontalScrollView can scroll
        // across them.
        scrollView.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        LinearLayoutManager rowHeaderLayout = new LinearLayoutManager(context);
        LinearLayoutManager cellLayout = new LinearLayoutManager(context);
        rowHeaderRecycler.setLayoutManager(rowHeaderLayout);
        cellRecycler.setLayoutManager(cellLayout);
        rowHeaderRecycler.setAdapter(new RowHeaderAdapter());
        cellRecycler.setAdapter(new CellRowAdapter());
        // each list follows the other's vertical scrolling
        RecyclerView.OnScrollListener follow = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Example: dragging the cells by 30 px calls this with dy 30, so the row headers
                // scroll by 30; their own callback then returns at once because syncing is true.
                // Calls with dy 0 are ignored.
                if (syncing || dy == 0) return;
                syncing = true;
                (recyclerView == cellRecycler ? rowHeaderRecycler : cellRecycler).scrollBy(0, dy);
                syncing = false;
            }
        };
        rowHeaderRecycler.addOnScrollListener(follow);
        cellRecycler.addOnScrollListener(follow);
        scrollHandler = new ScrollHandler(rowHeaderLayout, cellLayout);
    }

    public void setAdapter(AbstractTableAdapter adapter) {
        this.adapter = adapter;
        // The adapter receives this view before any of its create or bind methods run here.
        adapter.setTableView(this);
        cornerContainer.removeAllViews();
        cornerContainer.addView(adapter.onCreateCornerView(cornerContainer));
        refresh();
    }

    public void setTableViewListener(ITableViewListener listener) {
        this.listener = listener;
    }

    public ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    /** Rebuilds the header row and rebinds the lists from the adapter's items. */
    public void refresh() {
        List headers = adapter.getColumnHeaderItems();
        List<List> rows = adapter.getCellItems();
        columnHeaderRow.removeAllViews();
        List<View> headerViews = new ArrayList<>();
        for (int column = 0; column < headers.size(); column++) {
            // Headers are created but not yet attached, so their widths can be measured before
            // they get layout params.
            AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(columnHeaderRow, adapter.getColumnHeaderItemViewType(column));
            adapter.onBindColumnHeaderViewHolder(holder, headers.get(column), column);
            headerViews.add(holder.itemView);
        }
        measureColumns(headerViews, rows);

        int headerHeight = 0;
        for (int column = 0; column < headerViews.size(); column++) {
            View view = headerViews.get(column);
            // Uses the heights measured in measureColumns; headers of 40, 56 and 48 px make the
            // corner 56 px tall.
            headerHeight = Math.max(headerHeight, view.getMeasuredHeight());
            // Each header takes its column's width, the same width CellRowAdapter gives the cells
            // below it, so columns line up.
            columnHeaderRow.addView(view, new LayoutParams(columnWidths[column], heightOf(view)));
        }
        cornerContainer.getLayoutParams().height = headerHeight;
        cornerContainer.requestLayout();
        // The two lists size themselves from getRowHeaderItems and getCellItems separately; rows
        // line up only when those lists have equal sizes.
        rowHeaderRecycler.getAdapter().notifyDataSetChanged();
        cellRecycler.getAdapter().notifyDataSetChanged();
    }

    /** Sets each column's width to its widest header or cell. */
    private void measureColumns(List<View> headerViews, List<List> rows) {
        int columns = headerViews.size();
        // Example: 3 headers and a 5-cell row give 5 columns, the last two sized by cells alone.
        for (List row : rows) columns = Math.max(columns, row.size());
        columnWidths = new int[columns];
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int column = 0; column < headerViews.size(); column++) {
            headerViews.get(column).measure(unspecified, heightSpec(headerViews.get(column)));
            columnWidths[column] = headerViews.get(column).getMeasuredWidth();
        }
        // Every row is bound and measured, not only visible ones, but on one reused holder per
        // view type, so no view is inflated per cell.
        SpareHolders measuring = new SpareHolders();
        for (int row = 0; row < rows.size(); row++) {
            for (int column = 0; column < rows.get(row).size(); column++) {
                AbstractViewHolder cell = measuring.get(adapter.getCellItemViewType(column));
                adapter.onBindCellViewHolder(cell, rows.get(row).get(column), column, row);
                // Widths only grow while scanning rows, so the widest header or cell wins.
                cell.itemView.measure(unspecified, heightSpec(cell.itemView));
                columnWidths[column] = Math.max(columnWidths[column], cell.itemView.getMeasuredWidth());
            }
        }
    }

    /** The height the view's layout gave it, so row headers and cells keep one row height. */
    private static int heightOf(View view) {
        return view.getLayoutParams() == null ? LayoutParams.WRAP_CONTENT : view.getLayoutParams().height;
    }

    private static int heightSpec(View view) {
        int height = heightOf(view);
        // A fixed height (0 or more) is measured EXACTLY; MATCH_PARENT and WRAP_CONTENT, both
        // negative, fall back to UNSPECIFIED.
        return height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /** One spare cell holder per view type, used only to measure. */
    private class SpareHolders {
        private final List<Integer> types = new ArrayList<>();
        private final List<AbstractViewHolder> holders = new ArrayList<>();

        AbstractViewHolder get(int viewType) {
            int index = types.indexOf(viewType);
            if (index >= 0) return holders.get(index);
            // cellRecycler is passed only as the parent for creation; the holder is not added to
            // any view here.
            AbstractViewHolder holder = adapter.onCreateCellViewHolder(cellRecycler, viewType);
            types.add(viewType);
            holders.add(holder);
            return holder;
        }
    }

    private class RowHeaderAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        @Override
        public int getItemCount() {
            return adapter == null ? 0 : adapter.getRowHeaderItems().size();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getRowHeaderItemViewType(position);
        }

        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return adapter.onCreateRowHeaderViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            adapter.onBindRowHeaderViewHolder(holder, adapter.getRowHeaderItems().get(position), position);
        }
    }

    /** A row of cells: a horizontal LinearLayout holding one cell view per column. */
    private class RowHolder extends RecyclerView.ViewHolder {
        /**
         * cells and types stay index-paired with the row's children, so a rebind reuses a cell
         * whose view type still matches its column.
         */
        final List<AbstractViewHolder> cells = new ArrayList<>();
        final List<Integer> types = new ArrayList<>();

        RowHolder(LinearLayout row) {
            super(row);
        }
    }

    private class CellRowAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public int getItemCount() {
            return adapter == null ? 0 : adapter.getCellItems().size();
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            List items = (List) adapter.getCellItems().get(position);
            for (int column = 0; column < items.size(); column++) {
                int type = adapter.getCellItemViewType(column);
                // A cell is created when the row has none at this column yet or its stored type
                // differs; types.get returns an Integer, which != unboxes and compares by value.
                if (column == holder.cells.size() || holder.types.get(column) != type) {
                    AbstractViewHolder cell = adapter.onCreateCellViewHolder(row, type);
                    // The old view is removed at its column and the new one added back at the same
                    // index, keeping child order equal to column order.
                    if (column < holder.cells.size()) {
                        row.removeViewAt(column);
                        holder.cells.set(column, cell);
                        holder.types.set(column, type);
                    } else {
                        holder.cells.add(cell);
                        holder.types.add(type);
                    }
                    row.addView(cell.itemView, column, new LayoutParams(0, heightOf(cell.itemView)));
                }
                AbstractViewHolder cell = holder.cells.get(column);
                // Set on every bind because columnWidths may have changed since this cell was
                // made; after a refresh widens column 2 from 80 to 120 px, a reused row takes 120
                // here.
                cell.itemView.getLayoutParams().width = columnWidths[column];
                adapter.onBindCellViewHolder(cell, items.get(column), column, position);
                final int tappedColumn = column;
                // listener and the row's position are read at click time, so a listener set later
                // still works and the row reflects moves since binding; getAdapterPosition can be
                // NO_POSITION for a row being removed.
                cell.itemView.setOnClickListener(view -> {
                    if (listener != null) listener.onCellClicked(cell, tappedColumn, holder.getAdapterPosition());
                });
            }
            // Trims trailing cells when a reused row held more than this one needs; a holder with
            // 5 cells bound to a 3-item row removes indexes 4 then 3.
            while (holder.cells.size() > items.size()) {
                int last = holder.cells.size() - 1;
                row.removeViewAt(last);
                holder.cells.remove(last);
                holder.types.remove(last);
            }
            // Changing width on existing layout params does not itself trigger layout, so one pass
            // is requested for the row.
            row.requestLayout();
        }
    }
}
