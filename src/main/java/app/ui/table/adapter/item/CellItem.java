/*
 * Immutable cell value for the report table; only its text is exposed, through getText.
 */
package app.ui.table.adapter.item;

/** One cell's text; the id is "column-row", both counted from 1. */
public class CellItem {
    private final String id;
    private final String text;

    public CellItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
