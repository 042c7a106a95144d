/*
 * Lists G.factors for the status in G.factorListMode through a FactorAdapter, which receives the
 * select-all checkbox and the remove icon. Selection is kept both on each ItemInfo and in the
 * factorSelected column of factorWait and factorSaved, and select-all writes to all three.
 * Deleting removes the selected factors from both tables and then asks FactorSyncManager to
 * reload. The screen clears every selection when it loads, and it empties G.cartItems and sets
 * G.isReady on each resume.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.FactorAdapter;
import app.model.ItemInfo;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.FactorSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Lists factors for the status in G.factorListMode, with select-all and bulk delete.
 */
public class FactorsActivity extends EnhancedActivity {

    // views of this activity:
    private TextView titleView;
    private RecyclerView factorsList;
    private CheckBox selectAll;
    private ImageView removeSelected;

    /**
     * The factorId is escaped as an SQL string literal, so a quote inside it stays part of the value.
     */
    private static String factorIdClause(ItemInfo factor) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it. For
        // example, id 12 gives factorId='12', and id a'b gives factorId='a''b'.
        return "factorId=" + DatabaseUtils.sqlEscapeString(String.valueOf(factor.factorId));
    }

    /**
     * selected serves as the selection flag. Both tables are updated because a factor may sit in
     * either one. Exceptions are logged and swallowed, so earlier updates remain if a later one
     * fails.
     */
    private void setAllSelected(boolean selected) {
        // The two branches differ only in the stored value, 1 or 0. Each factor is updated in both
        // tables, whichever one it actually belongs to.
        try{
            if (selected) {
                for (ItemInfo factor : G.factors) {
                    factor.selected = selected;
                    database.update("factorWait", new String[]{"factorSelected"}, new Object[]{1}, factorIdClause(factor));
                    database.update("factorSaved", new String[]{"factorSelected"}, new Object[]{1}, factorIdClause(factor));
                }
            } else {
                for (ItemInfo factor : G.factors) {
                    factor.selected = selected;
                    database.update("factorWait", new String[]{"factorSelected"}, new Object[]{0}, factorIdClause(factor));
                    database.update("factorSaved", new String[]{"factorSelected"}, new Object[]{0}, factorIdClause(factor));
                }
            }

            // The adapter is refreshed only after every row has been written. An exception skips
            // the refresh.
            AppUtils.refreshAdapter(G.factorAdapter);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Mode 1 gives the waiting-list title, 0 the sent factors, -1 the suspended ones, and any
     * other value an empty title.
     */
    private String getStatusTitle() {
        if (G.factorListMode == 1) {
            return "لیست انتظار";
        } else if (G.factorListMode == 0) {
            return "فاکتورهای ارسال شده";
        } else if (G.factorListMode == -1) {
            return "فاکتورهای معلق";
        } else return "";
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(MainActivity.class, 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factors);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cart is emptied every time this screen resumes.
        G.cartItems.clear();
        G.isReady = true;
    }

    public void loadFactors() {
        actionBar.hide();

        setupAdapter();

        // title of this screen :
        titleView.setText(getStatusTitle());

        // INVISIBLE hides the checkbox but keeps its space in the layout.
        if(G.factors.size() == 0)
            selectAll.setVisibility(View.INVISIBLE);
        else
            selectAll.setVisibility(View.VISIBLE);

        // Clears selection flags in memory and in both tables, so a fresh load never shows
        // leftover selections.
        setAllSelected(false);
    }

    public void bindViews() {
        titleView = findViewById(R.id.stm_person_name);
        factorsList = findViewById(R.id.lst_factors);
        selectAll = findViewById(R.id.select_all);
        removeSelected = findViewById(R.id.remove_selected);
    }

    public void init() {
        bindViews();
        loadFactors();
        setListeners();
    }

    public void setupAdapter() {
        G.factorAdapter = new FactorAdapter
                (G.factors,
                        G.factorListMode,
                        selectAll, // For selecting/deselecting all items
                        removeSelected // for removing selected items from the list
                );
        FactorSyncManager.getInstance().reloadFactors(); // start reloading factors
        factorsList.setAdapter(G.factorAdapter);
    }

    public void setListeners() {
        // When this listener runs, isChecked already reflects the new state after the click.
        // Checking selects all and shows the remove icon; unchecking clears all and hides it.
        selectAll.setOnClickListener(view -> {
            if (selectAll.isChecked()) {
                setAllSelected(true);
                AppUtils.show(removeSelected, 200);
            } else {
                setAllSelected(false);
                AppUtils.hide(removeSelected, 200);
            }
        });

        removeSelected.setOnClickListener(view -> {
            // The warning text is stronger when factorListMode is 1. The negative button does nothing.
            AppUtils.showConfirmDialog(
                    "هشدار !", G.factorListMode == 1 ?
                            "فاکتورهای انتخاب شده هنوز به سرور ارسال نشده اند. آیا از حذف فاکتورهای انتخابی اطمینان دارید؟"
                            : "آیا فاکتورهای انتخاب شده حذف شوند؟",
                    "خیر", "بله", (dialogInterface, i) -> {
                    },
                    (dialogInterface, i) -> {
                        // Deletes each selected factor from both tables by factorId. G.factors
                        // itself is not changed here, and the reload afterwards refreshes it.
                        for (ItemInfo factor : G.factors) {
                            if (factor.selected) {
                                    database.delete("factorSaved", factorIdClause(factor));
                                    database.delete("factorWait", factorIdClause(factor));
                                }
                            }
                            // The remove icon is hidden once the deletes are issued, and then the
                            // list is reloaded.
                            AppUtils.hide(removeSelected, 200);
                            FactorSyncManager.getInstance().reloadFactors();
                        });
        });
    }
}
