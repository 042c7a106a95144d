/*
 * Offers a popup that jumps to the first or last data row of a TableView. Item visibility is
 * decided once, in the constructor, from the table's scroll position at that moment, so a fresh
 * menu must be built each time it is shown.
 */
package app.ui.menu;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.tableView.tableViewLib.TableView;

public class ScrollMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    private TableView tableView;

    public ScrollMenu(TableView tableView, View anchor) {
        super(new ContextThemeWrapper(G.currentActivity,
                R.style.AppTheme_Popup), anchor);
        this.tableView = tableView;
        init();
    }

    private void updateVisibility() {
        // the first tableRows item is the header row, so the last data row index is size - 2
        MenuItem item;
        // At most one item is hidden: if row 0 is visible only the start item goes, even when the
        // last data row is also on screen.
        if (tableView.getScrollHandler().getFirstVisibleRow() == 0) {
            item = getMenu().getItem(0);
        } else if (tableView.getScrollHandler().getLastVisibleRow() == G.tableRows.size() - 2) {
            item = getMenu().getItem(1);
        } else {
            return;
        }
        item.setVisible(false);
    }

    private void addItems() {
        getMenu().add(0, 1, 0, G.appContext.getString(R.string.goto_start_list));
        getMenu().add(0, 2, 1, G.appContext.getString(R.string.goto_end_list));
    }

    private void init() {
        addItems();
        updateVisibility();
        setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 1:
                    tableView.getScrollHandler().scrollToRow(0);
                    break;
                case 2:
                    // Uses the same size - 2 index as updateVisibility; any exception from
                    // scrolling is swallowed and the click still counts as handled.
                    tableView.getScrollHandler().scrollToRow(G.tableRows.size() - 2);
                    break;
            }

        } catch (Exception e) {
        }
        return true;
    }
}
