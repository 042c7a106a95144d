/*
 * Immutable row label for the report table, exposed through getText.
 */
package app.ui.table.adapter.item;

public class RowHeaderItem {
    private final String text;

    public RowHeaderItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
