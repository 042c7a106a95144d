/*
 * Builds a settings popup with on/off item pairs for three display flags held in G, plus an entry
 * that opens the fee-mode dialog. At construction the items are added, then the one of each pair
 * that matches the current flag is hidden, so only the item that would change the state is
 * visible. A click saves the new value to the setting table, updates the flag in G and refreshes
 * the stock search adapter. Visibility is never recomputed, so the menu reflects the flags as they
 * were when it was built.
 */
package app.ui.menu;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import app.database.DatabaseManager;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class SettingsMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    public SettingsMenu(View anchor) {
        super(new ContextThemeWrapper(G.currentActivity,
                R.style.AppTheme_Popup), anchor);
        init();
    }

    private void updateItemVisibility() {
        // each setting has an on/off pair of items; only the one that changes the current state is shown
        if (G.showMinusNtt) {
            // Flag on: hide id 1, which would turn it on again, and leave id 2 to turn it off.
            getMenu().getItem(0).setVisible(false);
        } else {
            getMenu().getItem(1).setVisible(false);
        }

        // Fee mode (position 2, id 3) is shown only when G.feeTitles has entries. Visibility is
        // set both ways.
        if (G.feeTitles.size() > 0) {
            getMenu().getItem(2).setVisible(true);
        } else {
            getMenu().getItem(2).setVisible(false);
        }

        if (G.replaceUnitFirstBySecond) {
            // Same scheme: when the flag is true, position 3 (id 4, which sets it true) is hidden,
            // leaving id 5.
            getMenu().getItem(3).setVisible(false);
        } else {
            getMenu().getItem(4).setVisible(false);
        }

        if (G.showSideUnit) {
            // Position 5 is id 6 and position 6 is id 7, the on and off items for showSideUnit.
            getMenu().getItem(5).setVisible(false);
        } else {
            getMenu().getItem(6).setVisible(false);
        }
    }

    /**
     * Positions used by getItem follow the order argument, not the id: orders 0, 1, 3, 4, 5, 6, 7
     * sort into positions 0 to 6, so each item's position is its id minus 1, e.g. id 5 sits at
     * position 4. Changing an order here shifts every getItem index in updateItemVisibility.
     */
    private void addMenuItems() {
        getMenu().add(0, 1, 0, G.appContext.getString(R.string.show_minus_ntt));
        getMenu().add(0, 2, 1, G.appContext.getString(R.string.not_show_minus_ntt));
        getMenu().add(0, 3, 3, G.appContext.getString(R.string.set_sell_fee_mode));
        getMenu().add(0, 4, 4, G.appContext.getString(R.string.first_unit_default));
        getMenu().add(0, 5, 5, G.appContext.getString(R.string.main_unit_default));
        getMenu().add(0, 6, 6, G.appContext.getString(R.string.show_side_unit1));
        getMenu().add(0, 7, 7, G.appContext.getString(R.string.unShow_side_unit1));
    }

    private void init() {
        addMenuItems();
        updateItemVisibility();
        setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Ids not listed fall through the switch and change nothing.
            switch (item.getItemId()) {
                case 1:
                    // Each toggle stores "1" or "0" as a string in the setting table, then sets the
                    // in-memory flag and calls refreshAdapter. If the store throws, the flag stays as
                    // stored and the exception is swallowed.
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"1"},
                            "settingName='showMinusNtt'");
                    G.showMinusNtt = true;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
                case 2:
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"0"},
                            "settingName='showMinusNtt'");
                    G.showMinusNtt = false;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
                case 3:
                    // This id writes no setting and refreshes no adapter here; it only opens the
                    // dialog.
                    SellPriceHelper.showFeeModeDialog(false);
                    break;
                // Ids 4/5 drive replaceUnitFirstBySecond and ReplaceUnitFirstBySecond. Ids 6/7 drive
                // showSideUnit and showSideUnit1OnStockSearchActivity. Each pair writes the same
                // setting with opposite values.
                case 4:
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"1"},
                            "settingName='ReplaceUnitFirstBySecond'");
                    G.replaceUnitFirstBySecond = true;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
                case 5:
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"0"},
                            "settingName='ReplaceUnitFirstBySecond'");
                    G.replaceUnitFirstBySecond = false;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
                case 6:
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"1"},
                            "settingName='showSideUnit1OnStockSearchActivity'");
                    G.showSideUnit = true;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
                case 7:
                    DatabaseManager.getInstance().update("setting",
                            new String[]{"settingValue"}, new Object[]{"0"},
                            "settingName='showSideUnit1OnStockSearchActivity'");
                    G.showSideUnit = false;
                    AppUtils.refreshAdapter(G.stockSearchAdapter);
                    break;
            }

        } catch (Exception e) {
        }
        // Every click is reported as handled, whatever the id and whether or not the update
        // failed.
        return true;
    }
}
