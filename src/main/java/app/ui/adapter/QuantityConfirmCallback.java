package app.ui.adapter;

import android.app.Dialog;
import android.content.DialogInterface;

import app.model.StyleConfig;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Confirm handler that keeps the user on this screen. After adding, it dismisses the value dialog
 * and focuses the search field with its text selected for the next entry.
 */
class QuantityConfirmCallback implements AppUtils.ValueDialogCallback {

  final StockSearchAdapter owner;
  final StyleConfig item;

  QuantityConfirmCallback(StockSearchAdapter adapter, StyleConfig target) {
    owner = adapter;
    item = target;
  }

  @Override
  public void onConfirm(String input, String description, boolean reward, Dialog dialog) {
    float parsedAmount;
    try {
      // The entered amount is scaled by the item's selectedUnitRatio: "2" with selectedUnitRatio 6 gives 12.
      // Input that does not parse adds nothing.
      parsedAmount = Float.parseFloat(input) * item.selectedUnitRatio;
    } catch (NumberFormatException e) {
      e.printStackTrace();
      AppUtils.showToast("ورودی معتبر نمی باشد", true);
      return;
    }
    // Sum the amounts of this item already in the list
    float duplicateWeight = 0.0F;
    for (StyleConfig existing : G.cartItems) {
      if (existing.stockId == item.stockId) {
        // Matches on stockId, and each earlier amount is scaled by this item's selectedUnitRatio. Only
        // whether the total is above zero is used.
        duplicateWeight += existing.selectedQuantity * item.selectedUnitRatio;
      }
    }
    if (duplicateWeight > 0.0F) {
      DialogInterface.OnClickListener doNothing = (d, w) -> {};
      AppUtils.showConfirmDialog("کالای تکراری !",
          "این کالا قبلا انتخاب شده است"
              + "، مایلید کالای تکراری انتخاب نمایید؟",
          "خیر", "بله", doNothing, (d, w) -> {
            owner.addToBasket(item, parsedAmount, reward, true, description);
            // The dialog is dismissed only on "yes"; the "no" listener does nothing, so the value
            // dialog stays open.
            dialog.dismiss();
            owner.searchInput.requestFocus();
            owner.searchInput.selectAll();
          });
    } else {
      owner.addToBasket(item, parsedAmount, reward, true, description);
      dialog.dismiss();
      owner.searchInput.requestFocus();
      owner.searchInput.selectAll();
    }
  }

  @Override
  public void onCancel(String input, boolean reward, Dialog dialog) {

  }
}
