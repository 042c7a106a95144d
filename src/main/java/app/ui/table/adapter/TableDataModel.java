/*
 * Converts a list of text rows into the three lists the table adapter needs: column header items,
 * numbered row header items and a grid of cell items.
 */
package app.ui.table.adapter;

import app.model.StringList;
import app.ui.table.adapter.item.CellItem;
import app.ui.table.adapter.item.ColumnHeaderItem;
import app.ui.table.adapter.item.RowHeaderItem;

import java.util.ArrayList;
import java.util.List;

public class TableDataModel {
    /**
     * All three lists stay null until load runs, and each call replaces them rather than merging.
     */
    private List<ColumnHeaderItem> columnHeaders;
    private List<RowHeaderItem> rowHeaders;
    private List<List<CellItem>> cells;

    public int getViewType(int rowPosition) {
        // Every row uses view type 0, whatever its position.
        return 0;
    }

    public List<List<CellItem>> getCells() {
        return cells;
    }

    // the first item holds the column titles, the remaining items are the data rows
    public void load(List<StringList> tableRows) {
        columnHeaders = createColumnHeaders(tableRows);
        cells = createCells(tableRows);
        // One row header per data row: four items in tableRows give three headers labelled 1, 2
        // and 3.
        rowHeaders = createRowHeaders(tableRows.size() - 1);
    }

    public List<ColumnHeaderItem> getColumnHeaders() {
        return columnHeaders;
    }

    public List<RowHeaderItem> getRowHeaders() {
        return rowHeaders;
    }

    private List<RowHeaderItem> createRowHeaders(int size) {
        List<RowHeaderItem> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(new RowHeaderItem(String.valueOf(i + 1)));
        }
        return list;
    }

    private List<List<CellItem>> createCells(List<StringList> tableRows) {
        List<List<CellItem>> list = new ArrayList<>();
        for (int i = 1; i < tableRows.size(); i++) {
            List<CellItem> row = new ArrayList<>();
            // Each row uses its own value count, so a row may hold more or fewer cells than there
            // are column headers.
            for (int j = 0; j < tableRows.get(i).values.size(); j++) {
                // Ids are column-row, both counted from 1: the third value of item 2 gets id 3-2.
                String id = (j + 1) + "-" + i;
                CellItem cell = new CellItem(id, tableRows.get(i).values.get(j));
                row.add(cell);
            }
            list.add(row);
        }
        return list;
    }

    private List<ColumnHeaderItem> createColumnHeaders(List<StringList> tableRows) {
        List<ColumnHeaderItem> list = new ArrayList<>();
        for (int i = 0; i < tableRows.get(0).values.size(); i++) {
            list.add(new ColumnHeaderItem(tableRows.get(0).values.get(i)));
        }
        return list;
    }
}
