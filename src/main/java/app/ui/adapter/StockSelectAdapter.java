package app.ui.adapter;

import android.app.Dialog;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ScoredValue;
import app.model.StyleConfig;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.SellPriceHelper;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for stock rows whose quantity lives in item.selectedQuantity in base units. Every change reprices
 * the shared cartItems list into summaryView and rebinds all rows, because totals are not
 * drawn from this adapter's items.
 */
public class StockSelectAdapter extends RecyclerView.Adapter<StockSelectAdapter.StockSelectHolder> {

    private ArrayList<StyleConfig> items;
    private TextView summaryView;

    /**
     * items is kept as passed, so changes made here are seen by whoever owns the list. summary
     * receives the totals text after each change.
     */
    public StockSelectAdapter(ArrayList<StyleConfig> items, TextView summary) {
        this.items = items;
        this.summaryView = summary;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StockSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_stock_select, parent, false);
        return new StockSelectHolder(view);
    }

    @Override
    public void onBindViewHolder(StockSelectHolder holder, int position) {
        StyleConfig item = items.get(position);

        // selectedQuantity is the quantity in base units. The dialog divides it by selectedUnitRatio to show it in
        // the chosen unit.
        float quantity = item.selectedQuantity;

        // When exStockField is "0" the extra field is not written at all.
        if (!G.exStockField.equals("0")) {
            // An extraField of "0" or empty clears the field instead of showing exStockPre, extraField
            // and exStockPost joined by single spaces.
            if (!item.extraField.equals("0") && !item.extraField.equals("")) {
                holder.extraField1View.setText(
                        G.exStockPre + " " +
                                item.extraField + " " +
                                G.exStockPost
                );
            } else {
                holder.extraField1View.setText("");
            }
        }

        // A zero or negative quantity drops the item from cartItems after binding, so a row
        // brought down to zero leaves the totals list once it is drawn.
        // The removal is posted, as the layout under way still counts the item; the rows are then
        // rebound without it.
        if (quantity <= 0.0f) {
            item.lineIndex = 0;
            holder.itemView.post(() -> {
                if (G.cartItems.remove(item)) {
                    notifyDataSetChanged();
                }
            });
        }

        holder.exemptBadge.setVisibility(item.exempt ? View.VISIBLE : View.INVISIBLE);

        holder.nameView.setText(item.name);
        holder.priceView.setText(SellPriceHelper.priceText(item));
        holder.groupView.setText(item.storeName);
        holder.descView.setText(item.description);

        // Zero shows blank quantity and sum cells rather than a 0.
        if (quantity == 0.0f){
            holder.quantityView.setText("");
            holder.sumView.setText("");
        }else {
            holder.quantityView.setText(AppUtils.formatNumber(quantity));
            holder.sumView.setText(
                    SellPriceHelper.lineTotalText(item)
            );
        }


        // A row tap adds exactly one base unit, whatever unit the dialog last used.
        holder.rootLayout.setOnClickListener(view -> {

            item.selectedQuantity += 1.0f;

            SellPriceHelper.showTotals(G.cartItems, summaryView);
            notifyDataSetChanged();

        });

        // Quantity dialog: the user enters a quantity in a chosen unit, picks the unit and edits
        // the description. The off checkbox is shown only when activeOffer is set.
        holder.quantityView.setOnClickListener(clickedView -> {
            // rewardChecked holds the checkbox state until OK is pressed, so Cancel leaves
            // item.reward as it was. The AtomicBoolean serves as a mutable holder the
            // lambdas can share.
            AtomicBoolean rewardChecked = new AtomicBoolean(false);

            Dialog dialog = new Dialog(G.currentActivity);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.get_value_by_dialog);
            EditText quantityEdit = dialog.findViewById(R.id.edt_value);
            EditText descriptionEdit = dialog.findViewById(R.id.stockDescription);
            Button okButton = dialog.findViewById(R.id.btnOk);
            Button cancelButton = dialog.findViewById(R.id.btnCancel);
            Button okAndContinueButton = dialog.findViewById(R.id.btnOkAndContinue);

            TextView titleView = dialog.findViewById(R.id.txt_description);
            LinearLayout offLayout = dialog.findViewById(R.id.layout_off);
            if (!G.activeOffer)
                offLayout.setVisibility(View.INVISIBLE);
            CheckBox offCheckBox = dialog.findViewById(R.id.checkBox_off);
            quantityEdit.setSelectAllOnFocus(true);
            descriptionEdit.setSelectAllOnFocus(true);
            okAndContinueButton.setVisibility(View.GONE);
            offCheckBox.setChecked(item.reward);
            rewardChecked.set(item.reward);
            // Shown in the selected unit, e.g. selectedQuantity 24 with selectedUnitRatio 12 shows 2.
            quantityEdit.setText(AppUtils.formatNumber(item.selectedQuantity / item.selectedUnitRatio));
            descriptionEdit.setText(item.description);

            Spinner spinner = dialog.findViewById(R.id.spinner);

            ArrayList<ScoredValue> unitItems = new ArrayList<>();
            // Units come from the stock row whose ID equals item.stockId. The base unit always gets
            // ratio 1, and each non-empty side unit gets the ratio from its RatioN column.
            Cursor stockCursor = G.database.rawQuery("SELECT * FROM stock where ID=" + item.stockId, null);
            if (stockCursor.getCount() > 0) {
                stockCursor.moveToNext();

                if (!stockCursor.getString(stockCursor.getColumnIndex("UnitName")).isEmpty()) {
                    ScoredValue unitRecord = new ScoredValue();
                    unitRecord.unitName = stockCursor.getString(stockCursor.getColumnIndex("UnitName"));
                    unitRecord.ratio = 1f;
                    unitItems.add(unitRecord);
                }
                if (!stockCursor.getString(stockCursor.getColumnIndex("SideUnit1")).isEmpty()) {

                    ScoredValue unitRecord = new ScoredValue();
                    unitRecord.unitName = stockCursor.getString(stockCursor.getColumnIndex("SideUnit1"));
                    unitRecord.ratio = AppUtils.parseNumber(stockCursor.getString(stockCursor.getColumnIndex("Ratio1")));
                    // a negative ratio stands for the inverse ratio
                    if (unitRecord.ratio < 0) {
                        unitRecord.ratio = unitRecord.ratio * -1;
                        // Example: a ratio of -4 becomes 4, then 0.25.
                        unitRecord.ratio = 1 / unitRecord.ratio;
                    }
                    unitItems.add(unitRecord);
                }
                if (!stockCursor.getString(stockCursor.getColumnIndex("SideUnit2")).isEmpty()) {
                    ScoredValue unitRecord = new ScoredValue();
                    unitRecord.unitName = stockCursor.getString(stockCursor.getColumnIndex("SideUnit2"));
                    unitRecord.ratio = AppUtils.parseNumber(stockCursor.getString(stockCursor.getColumnIndex("Ratio2")));


                    if (unitRecord.ratio < 0) {
                        unitRecord.ratio = unitRecord.ratio * -1;
                        unitRecord.ratio = 1 / unitRecord.ratio;
                    }
                    unitItems.add(unitRecord);
                }
                if (!stockCursor.getString(stockCursor.getColumnIndex("SideUnit3")).isEmpty()) {
                    ScoredValue unitRecord = new ScoredValue();
                    unitRecord.unitName = stockCursor.getString(stockCursor.getColumnIndex("SideUnit3"));
                    unitRecord.ratio = AppUtils.parseNumber(stockCursor.getString(stockCursor.getColumnIndex("Ratio3")));

                    if (unitRecord.ratio < 0) {
                        unitRecord.ratio = unitRecord.ratio * -1;
                        unitRecord.ratio = 1 / unitRecord.ratio;
                    }
                    unitItems.add(unitRecord);
                }


            }

            stockCursor.close();

            // Labels follow unitItems order, so a spinner position indexes unitItems directly.
            String[] unitNames = new String[unitItems.size()];

            for (int i = 0; i < unitItems.size(); i++) {
                unitNames[i] = unitItems.get(i).unitName;
                AppUtils.log("i: " + unitNames[i]);
            }

            ArrayAdapter adapter = new ArrayAdapter(G.currentActivity, R.layout.spinner_text, unitNames);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // With a single unit there is nothing to choose, so the spinner is disabled.
            if (unitNames.length == 1)
                spinner.setEnabled(false);
            else
                spinner.setEnabled(true);
            // item.selectedUnitIndex holds the position of the unit chosen last time.
            spinner.setSelection(item.selectedUnitIndex);

            spinner.setOnItemSelectedListener(new UnitSpinnerListener(this, item, unitItems));

            quantityEdit.requestFocus();

            titleView.setText(item.name + " :");
            // Done on the description field saves like OK, but an empty quantity keeps the dialog
            // open. If the number fails to parse, a toast appears, the old quantity stays, and the
            // description is still saved and the dialog closed. Only OK applies reward.
            descriptionEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (String.valueOf(quantityEdit.getText()).equals("")) {
                        AppUtils.showToast("\u0648\u0631\u0648\u062f\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f", true);
                        return false;
                    }

                    try {

                        // The typed value is in the selected unit; multiplying by selectedUnitRatio
                        // gives base units, e.g. 3 × 12 = 36.
                        item.selectedQuantity = Float.parseFloat(String.valueOf(quantityEdit.getText())) * item.selectedUnitRatio;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        AppUtils.showToast("\u0648\u0631\u0648\u062f\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f", true);
                    }
                    item.description = descriptionEdit.getText().toString();
                    dialog.dismiss();
                    SellPriceHelper.showTotals(G.cartItems, summaryView);
                    notifyDataSetChanged();
                }
                return false;
            });
            offCheckBox.setOnClickListener(view -> rewardChecked.set(offCheckBox.isChecked()));
            // A tap anywhere on the off row toggles the checkbox and keeps rewardChecked in step with
            // it.
            offLayout.setOnClickListener(layoutView -> {
                boolean checked = !offCheckBox.isChecked();
                offCheckBox.setChecked(checked);
                rewardChecked.set(checked);
            });

            // If the number fails to parse, a toast appears and the method returns early, so the
            // dialog stays open and quantity and description stay unchanged.
            okButton.setOnClickListener(okView -> {
                try {
                    item.selectedQuantity = Float.parseFloat(String.valueOf(quantityEdit.getText())) * item.selectedUnitRatio;
                    item.reward = rewardChecked.get();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AppUtils.showToast("\u0648\u0631\u0648\u062f\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f", true);
                    return;
                }
                item.description = descriptionEdit.getText().toString();
                dialog.dismiss();
                SellPriceHelper.showTotals(G.cartItems, summaryView);
                notifyDataSetChanged();

            });
            cancelButton.setOnClickListener(cancelView -> dialog.dismiss());

            // Clearing these flags lets the dialog's fields take focus and receive the soft
            // keyboard, which SOFT_INPUT_STATE_VISIBLE then opens on show.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        });
        // Totals are shown before the item leaves cartItems, with its quantity already set to
        // zero.
        holder.zeroButton.setOnClickListener(view -> {
            item.selectedQuantity = 0.0f;

            SellPriceHelper.showTotals(G.cartItems, summaryView);
            G.cartItems.remove(item);
            notifyDataSetChanged();

        });
        // Takes off one base unit and clamps at zero. Reaching zero removes the item from
        // cartItems before totals are recomputed.
        holder.lessButton.setOnClickListener(view -> {

            item.selectedQuantity -= 1.0f;
            if (item.selectedQuantity <= 0.0f) {
                item.selectedQuantity = 0.0f;
                G.cartItems.remove(item);
            }
            SellPriceHelper.showTotals(G.cartItems, summaryView);

            notifyDataSetChanged();
        });
    }

    static class StockSelectHolder extends RecyclerView.ViewHolder {
        public ViewGroup rootLayout;
        public TextView nameView;
        public TextView groupView;
        public TextView descView;
        public TextView quantityView;
        public TextView priceView;
        public TextView sumView;
        public TextView zeroButton;
        public TextView lessButton;
        public TextView exemptBadge;
        public TextView extraField1View;

        public StockSelectHolder(View itemView) {
            super(itemView);

            extraField1View= itemView.findViewById(R.id.txtExStockField1);
            lessButton = itemView.findViewById(R.id.btn_less);
            zeroButton = itemView.findViewById(R.id.btn_zero);
            exemptBadge = itemView.findViewById(R.id.exempt);


            nameView =  itemView.findViewById(R.id.txt_name);
            groupView =  itemView.findViewById(R.id.stock_group);
            descView =  itemView.findViewById(R.id.stock_desc);
            quantityView =  itemView.findViewById(R.id.txt_Ntt);
            priceView =  itemView.findViewById(R.id.txt_Fi);
            sumView =  itemView.findViewById(R.id.txt_sum_row);
            rootLayout = itemView.findViewById(R.id.layout_root);
            AppUtils.applyBackground(rootLayout, R.drawable.backgrand_stock_select);

        }
    }

}
