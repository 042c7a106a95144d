package app.ui.adapter;

import android.app.Dialog;
import android.content.DialogInterface;

import app.model.StyleConfig;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Confirm handler that adds the item and then opens StockSelectActivity, because returnToActivity
 * is false. The value dialog is not dismissed here.
 */
class ZeroQuantityConfirmCallback implements AppUtils.ValueDialogCallback {

  final StockSearchAdapter owner;
  final StyleConfig item;

  ZeroQuantityConfirmCallback(StockSearchAdapter adapter, StyleConfig target) {
    owner = adapter;
    item = target;
  }

  @Override
  public void onConfirm(String input, String description, boolean reward, Dialog dialog) {
    float parsedAmount;
    try {
      // The entered amount is scaled by the item's selectedUnitRatio: "3" with selectedUnitRatio 12 gives 36.
      // Empty or non-numeric input shows a toast and adds nothing.
      parsedAmount = Float.parseFloat(input) * item.selectedUnitRatio;
    } catch (NumberFormatException e) {
      AppUtils.showToast("ورودی معتبر نمی باشد", true);
      return;
    }
    // Sum the amounts of this item already in the list
    float duplicateWeight = 0.0F;
    for (StyleConfig existing : G.cartItems) {
      if (existing.stockId == item.stockId) {
        duplicateWeight += existing.selectedQuantity * item.selectedUnitRatio;
      }
    }
    // Entries whose selectedQuantity is 0 add nothing to the sum, so they do not trigger the duplicate
    // confirmation.
    if (duplicateWeight > 0.0F) {
      DialogInterface.OnClickListener doNothing = (d, w) -> {};
      AppUtils.showConfirmDialog("کالای تکراری !",
          "این کالا قبلا انتخاب شده است"
              + "، مایلید کالای تکراری انتخاب نمایید؟",
          "خیر", "بله", doNothing, (d, w) ->
          owner.addToBasket(item, parsedAmount, reward, false, description));
    } else {
      owner.addToBasket(item, parsedAmount, reward, false, description);
    }
  }

  @Override
  public void onCancel(String input, boolean reward, Dialog dialog) {

  }
}
