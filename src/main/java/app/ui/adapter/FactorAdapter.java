/*
 * Lists saved or pending factors as table rows and lets the user select rows or open one for
 * editing. Each bind fills a row from an ItemInfo and wires three taps. The error icon shows a
 * message chosen by conflict. The checkbox writes factorSelected to the database and refreshes the
 * select-all box and action image. The row itself loads the factor header and detail lines into
 * shared G fields and then opens AcceptStockActivity, with factorMode choosing which table and
 * rows that load reads. The static listIdle flag follows the list's scroll state, and getItemCount
 * also shows or hides the select-all box and action image depending on whether the list is empty.
 */
package app.ui.adapter;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.model.ItemInfo;
import app.model.StyleConfig;
import app.model.UserData;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;

import java.util.ArrayList;

public class FactorAdapter extends RecyclerView.Adapter<FactorAdapter.FactorViewHolder> {

    /**
     * Shared by every instance and readable from outside; each construction resets it to true, and
     * after that only the scroll listener added on attach changes it.
     */
    public static boolean listIdle;
    /**
     * buildFactorQuery handles factorMode values 1, 0 and -1, and any other value gives an empty
     * string; the two colors alternate by row position.
     */
    private int factorMode, evenRowColor, oddRowColor;
    private CheckBox selectAllBox;
    private ImageView actionImage;
    /**
     * Result of the last scan in the checkbox handler; being a field, it carries over from one tap
     * to the next.
     */
    private boolean anySelected;
    /**
     * Held by reference, so changes the caller makes to this list appear here after a notify call.
     */
    private ArrayList<ItemInfo> items;

    public FactorAdapter(ArrayList<ItemInfo> items, int factorMode, CheckBox selectAllBox, ImageView actionImage) {
        this.evenRowColor = G.appContext.getResources().getColor(R.color.brown_darken_3);
        this.oddRowColor = G.appContext.getResources().getColor(R.color.brown_darken_5);
        this.items = items;
        this.factorMode = factorMode;
        this.selectAllBox = selectAllBox;
        this.actionImage = actionImage;
        listIdle = true;
    }

    // Table and WHERE clause for the current mode; the factor id is bound to the trailing placeholder by the caller.
    private String buildFactorQuery() {
        // Mode 1 reads factorWait, while 0 and -1 both read factorSaved and filter factorMode to 0
        // and 2 respectively; for example, mode -1 with id 7 runs SELECT * FROM factorSaved WHERE
        // factorMode=2 AND factorId=? with 7 bound.
        if (factorMode == 1) {
            return "factorWait WHERE factorId=?";
        } else if (factorMode == 0) {
            return "factorSaved WHERE factorMode=0 AND factorId=?";
        } else if (factorMode == -1) {
            return "factorSaved WHERE factorMode=2 AND factorId=?";
        } else {
            return "";
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener is added only when the layout manager is a LinearLayoutManager and the list
        // already has items at attach time; otherwise listIdle keeps its last value. The
        // getItemCount call here also updates the select-all box.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            if (getItemCount() > 0) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // True only in SCROLL_STATE_IDLE; dragging and settling both set it to
                        // false.
                        listIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
            }
        }
    }

    @Override
    public void onBindViewHolder(final FactorViewHolder holder, int position) {
        final ItemInfo item = items.get(position);
        // Row numbers start at 1, so position 0 shows "1".
        holder.rowNumber.setText(position + 1 + "");
        holder.personName.setText(item.personName);
        holder.registrationTime.setText(item.registerTime);
        holder.serial.setText(item.serverId + "");
        holder.deliveryTime.setText(item.sendTime);
        // Restores the check state from the model, because a recycled holder still shows the state
        // of its previous row.
        holder.selectCheck.setChecked(item.selected);
        // Any non-zero conflict shows the icon, but only conflicts 3, 2, 1 and -1 have a message.
        if (item.conflict != 0) {
            holder.errorIcon.setVisibility(View.VISIBLE);
        } else {
            holder.errorIcon.setVisibility(View.GONE);
        }
        // Set again on every bind, replacing the listener from the holder's earlier row; it reads
        // item.conflict when tapped, not when bound.
        holder.errorIcon.setOnClickListener(view -> {
            String errorTitle = "هشدار !";
            String errorMessage;
            if (item.conflict == 3) {
                errorMessage = "این فاکتور به دلیل مغایرت قیمت و عدم موجودی کافی برخی اقلام به سرور ارسال نشده است.\n\nجهت ارسال به سرور فاکتور را باز نموده و دوباره ذخیره نمائید.";
            } else if (item.conflict == 2) {
                errorMessage = "این فاکتور به دلیل عدم موجودی کافی برخی اقلام به سرور ارسال نشده است.\n\nجهت ارسال به سرور فاکتور را باز نموده و دوباره ذخیره نمائید.";
            } else if (item.conflict == 1) {
                errorMessage = "این فاکتور به دلیل مغایرت قیمت برخی اقلام به سرور ارسال نشده است.\n\nجهت ارسال به سرور فاکتور را باز نموده و دوباره ذخیره نمائید.";
            } else if (item.conflict == -1) {
                errorMessage = "امکان ارتباط با سرور مقدور نیست.\n\nتا برقراری ارتباط با سرور منتظر بمانید.";
            } else {
                // For conflict 0 and any other value, a tap does nothing.
                return;
            }
            AppUtils.showMessage(errorTitle, errorMessage, "تأیید");
        });
        // Positions 0, 2, 4 use evenRowColor and 1, 3, 5 use oddRowColor, so the first row,
        // labelled 1, takes the even color.
        if (position % 2 == 0) {
            holder.rootLayout.setBackgroundColor(evenRowColor);
        } else {
            holder.rootLayout.setBackgroundColor(oddRowColor);
        }
        // The checkbox has already toggled when onClick runs, so isChecked() returns the new
        // state.
        holder.selectCheck.setOnClickListener(view -> {

            if (holder.selectCheck.isChecked()) {
                String[] columns = new String[]{"factorSelected"};
                Object[] values = new Object[]{1};
                // The same factorSelected value goes to both factorWait and factorSaved, so the
                // flag is kept in whichever table holds the factor. The factor id is quoted as an SQL
                // string literal.
                DatabaseManager.getInstance().update("factorWait", columns, values, "factorId=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.factorId)));
                DatabaseManager.getInstance().update("factorSaved", columns, values, "factorId=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.factorId)));

                // item.selected mirrors the checkbox and is what a rebind restores.
                item.selected = true;
            } else {
                String[] columns = new String[]{"factorSelected"};
                Object[] values = new Object[]{0};
                DatabaseManager.getInstance().update("factorWait", columns, values, "factorId=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.factorId)));
                DatabaseManager.getInstance().update("factorSaved", columns, values, "factorId=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.factorId)));

                item.selected = false;
            }

            // The select-all box is only ever cleared here, never set. The check runs over
            // G.factors, not this adapter's items.
            for (ItemInfo factor : G.factors) {
                if (!factor.selected) {
                    selectAllBox.setChecked(false);
                    break;
                }
            }

            for (ItemInfo factor : G.factors) {
                // The loop stops at the first selected item, so anySelected ends true only if one
                // exists. If G.factors is empty, the body never runs and the field keeps its
                // earlier value.
                anySelected = false;
                if (factor.selected) {
                    anySelected = true;
                    break;
                }
            }

            // The action image follows anySelected: it is shown while at least one factor in
            // G.factors is selected and hidden otherwise.
            if (anySelected) {
                AppUtils.show(actionImage, 200);
            } else {
                AppUtils.hide(actionImage, 200);
            }
            // Rebinds every row so the checkboxes match item.selected.
            notifyDataSetChanged();
        });

        // The activity opens only after every shared field, the cart lines and G.editingFactor
        // have been set.
        holder.rootGroup.setOnClickListener(view -> {

            // Each tap starts a fresh factorPerson, filled from the first matching factor row.
            G.factorPerson = new UserData();
            G.editFactorId = item.factorId;
            // The factor id is bound to the placeholder at the end of buildFactorQuery's WHERE
            // clause; the header fields below come from the first row the cursor moves to.
            Cursor cursor = G.database.rawQuery("SELECT * FROM " + buildFactorQuery(), new String[]{String.valueOf(item.factorId)});
            cursor.moveToNext();
            G.factorDescription = cursor.getString(cursor.getColumnIndex("factorDesc"));
            G.factorPerson.address = cursor.getString(cursor.getColumnIndex("factorAddress"));
            G.factorPerson.personId = cursor.getInt(cursor.getColumnIndex("personIdTdk"));
            G.factorPerson.personName = cursor.getString(cursor.getColumnIndex("personName"));
            G.factorPerson.phone = cursor.getString(cursor.getColumnIndex("tel"));
            // useAltPrice is on only when CoWorker is exactly 1; 0 or any other value leaves it
            // false.
            G.factorPerson.useAltPrice = (cursor.getInt(cursor.getColumnIndex("CoWorker")) == 1);
            // The cast to byte keeps only the low 8 bits of the stored integer.
            G.sellFeeMode = (byte) cursor.getInt(cursor.getColumnIndex("sellFeeMode"));
            cursor.close();
            // Detail rows are appended to G.cartItems, which is not cleared here.
            cursor = G.database.rawQuery("SELECT * FROM detailFactor WHERE factorId=?", new String[]{String.valueOf(item.factorId)});
            // Each detailFactor row becomes one cart line, added in cursor order.
            while (cursor.moveToNext()) {
                StyleConfig line = new StyleConfig();
                // ID is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                line.stockId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID")));
                // As a line added from the goods list, the line starts as a copy of the goods
                // entry with its ID: its index there (listIndex), extraField and units.
                for (StyleConfig stock : G.stockItems) if (stock.stockId == line.stockId) line = new StyleConfig(stock);
                // Fields set from here on overwrite what the copy brought in, so the name, store
                // and prices come from the saved detail row.
                line.name = cursor.getString(cursor.getColumnIndex("stockName"));
                line.storeName = cursor.getString(cursor.getColumnIndex("storeName"));
                line.selectedQuantity = cursor.getFloat(cursor.getColumnIndex("nttSelect"));
                line.sellPrice = cursor.getInt(cursor.getColumnIndex("sellFee"));
                line.altSellPrice = cursor.getInt(cursor.getColumnIndex("CoWorkerFee"));
                line.price1 = cursor.getInt(cursor.getColumnIndex("Sell1"));
                line.price2 = cursor.getInt(cursor.getColumnIndex("Sell2"));
                line.price3 = cursor.getInt(cursor.getColumnIndex("Sell3"));
                line.price4 = cursor.getInt(cursor.getColumnIndex("Sell4"));
                line.price5 = cursor.getInt(cursor.getColumnIndex("Sell5"));
                // The second set of fields copies the fee columns; for example, refSellPrice holds
                // the same sellFee value as sellPrice.
                line.refSellPrice = line.sellPrice;
                line.refPrice1 = line.price1;
                line.refPrice2 = line.price2;
                line.refPrice3 = line.price3;
                line.refPrice4 = line.price4;
                line.refPrice5 = line.price5;
                line.refAltSellPrice = line.altSellPrice;
                line.code = cursor.getString(cursor.getColumnIndex("code"));
                // lineIndex is the cursor position starting at 0: the first detail row gets 0 and
                // the third gets 2.
                line.lineIndex = cursor.getPosition();
                line.description = cursor.getString(cursor.getColumnIndex("Desc"));
                // Any DiscountPercent above 0 marks the line as a reward; 0 or a negative value
                // does not.
                line.reward = cursor.getInt(cursor.getColumnIndex("DiscountPercent")) > 0;
                G.cartItems.add(line);
            }
            cursor.close();
            G.editingFactor = true;
            AppUtils.openActivity(AcceptStockActivity.class, 2);
        });
    }

    @Override
    public int getItemCount() {
        // Runs whenever RecyclerView asks for the count, so it also keeps the header controls in
        // step. An empty list hides the action image and makes the select-all box invisible, and a
        // non-empty list shows the box again.
        if (this.items.size() == 0) {
            AppUtils.hide(actionImage, 200);
            selectAllBox.setVisibility(View.INVISIBLE);
        } else {
            selectAllBox.setVisibility(View.VISIBLE);
        }
        return this.items.size();
    }

    @Override
    public FactorViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_factors, parent, false);
        return new FactorViewHolder(view);
    }

    static class FactorViewHolder extends RecyclerView.ViewHolder {

        ViewGroup rootGroup;
        LinearLayout rootLayout;
        ImageView errorIcon;
        TextView rowNumber, personName, registrationTime, serial, deliveryTime;
        CheckBox selectCheck;

        public FactorViewHolder(View view) {
            super(view);
            // The inflated root is the click target for opening a factor, while root_layout inside
            // it carries the row color.
            rootGroup = (ViewGroup) view;
            rootLayout = view.findViewById(R.id.root_layout);
            rowNumber = view.findViewById(R.id.txt_row);
            personName = view.findViewById(R.id.factor_person_name);
            registrationTime = view.findViewById(R.id.registration_time);
            serial = view.findViewById(R.id.serial);
            deliveryTime = view.findViewById(R.id.delivery_time);
            selectCheck = view.findViewById(R.id.factor_select);
            errorIcon = view.findViewById(R.id.img_err);
        }

    }
}
