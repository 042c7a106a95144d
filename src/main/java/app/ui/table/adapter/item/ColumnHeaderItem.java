/*
 * Immutable column caption for the report table, read by ColumnHeaderViewHolder.bind.
 */
package app.ui.table.adapter.item;

public class ColumnHeaderItem {
    private final String text;

    public ColumnHeaderItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
