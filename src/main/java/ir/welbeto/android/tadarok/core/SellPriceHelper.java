package ir.welbeto.android.tadarok.core;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.model.StyleConfig;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.StockSelectActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SellPriceHelper {

	/**
	 * Zero is shown as an empty string rather than "0", so empty line totals leave the cell blank.
	 */
	private static String formatAmount(float value) {
		return value == 0 ? "" : AppUtils.formatNumber(value);
	}

	/**
	 * Returns the unit price for the fee mode in sellFeeMode. Reward rows always show
	 * "0". Mode 0 picks altSellPrice or sellPrice by useAltPrice, and modes 1 to 5 pick their
	 * own field. Any other mode, or an exception while reading factorPerson, falls back to
	 * sellPrice.
	 */
	public static String priceText(StyleConfig row) {
		if (row.reward)
			return "0";
		try {
			if (G.sellFeeMode == 0)
				return (G.factorPerson.useAltPrice)
					? AppUtils.formatPrice(row.altSellPrice, null)
					: AppUtils.formatPrice(row.sellPrice, null);
			switch (G.sellFeeMode) {
				case 1: return AppUtils.formatPrice(row.price1, null);
				case 2: return AppUtils.formatPrice(row.price2, null);
				case 3: return AppUtils.formatPrice(row.price3, null);
				case 4: return AppUtils.formatPrice(row.price4, null);
				case 5: return AppUtils.formatPrice(row.price5, null);
			}
		} catch (Exception e) {}
		return AppUtils.formatPrice(row.sellPrice, null);
	}

	/**
	 * Rebuilds the fee names from titlePrices split on "#". A query of one character or less after
	 * trimming leaves the list empty.
	 */
	public static void loadFeeOptions() {
		G.feeTitles.clear();
		if (G.titlePrices.trim().length() <= 1)
			return;
		String[] feeSlices = G.titlePrices.split("#");
		// Needed because a query made only of separators, such as "##", splits into an empty
		// array.
		if (feeSlices.length <= 0)
			return;
		// The default label always comes first. After it come at most six slices (i = 0 to 5), so
		// "a#b" gives [default, "a", "b"].
		G.feeTitles.add("پیش فرض");
		for (int i = 0; i < feeSlices.length; i++) {
			G.feeTitles.add(feeSlices[i]);
			if (i >= 5)
				break;
		}
	}

	/**
	 * Sums the count and count × unit price over non-reward rows, using the same price field per
	 * mode as priceText. For example, counts 2 and 1.5 at price 1000 give 3.5 items and 3500.
	 */
	public static void showTotals(ArrayList<StyleConfig> rows, TextView totalText) {
		double totalCount = 0;
		double totalAmount = 0;
		try {
			if (G.sellFeeMode == 0) {
				boolean useAltPrice = G.factorPerson.useAltPrice;
				for (StyleConfig row : rows) {
					if (row.reward)
						continue;
					float rowCount = row.selectedQuantity;
					totalCount += rowCount;
					totalAmount += (useAltPrice)
						? rowCount * row.altSellPrice
						: rowCount * row.sellPrice;
				}
			} else {
				// Mode 5 is last, so it needs no break.
				int feeMode = 0;
				switch (G.sellFeeMode) {
					case 1: feeMode = 1; break;
					case 2: feeMode = 2; break;
					case 3: feeMode = 3; break;
					case 4: feeMode = 4; break;
					case 5: feeMode = 5;
				}
				// any other fee mode leaves both totals at zero
				if (feeMode != 0) {
					for (StyleConfig row : rows) {
						if (row.reward)
							continue;
						float rowCount = row.selectedQuantity;
						totalCount += rowCount;
						int unitPrice = row.sellPrice;
						switch (feeMode) {
							case 1: unitPrice = row.price1; break;
							case 2: unitPrice = row.price2; break;
							case 3: unitPrice = row.price3; break;
							case 4: unitPrice = row.price4; break;
							case 5: unitPrice = row.price5;
						}
						totalAmount += rowCount * unitPrice;
					}
				}
			}
		} catch (Exception e) {
			// fall back to the base price, adding to whatever was summed before the failure
			for (StyleConfig row : rows) {
				if (row.reward)
					continue;
				float rowCount = row.selectedQuantity;
				totalCount += rowCount;
				totalAmount += rowCount * row.sellPrice;
			}
		}
		// When the count is zero, only the item label with 0 is shown, without an amount.
		totalText.setText((totalCount == 0)
			? "جمع اقلام: 0"
			: "جمع اقلام: " + AppUtils.formatNumber(totalCount) + "  <>  " + AppUtils.formatNumber(totalAmount) + " ریال");
	}

	/**
	 * Shows one radio per entry in feeTitles, preselected from sellFeeMode. OK stores the choice and
	 * either reopens stock selection or runs the download task.
	 */
	public static void showFeeModeDialog(boolean fromStockSelect) {
		Dialog dialog = new Dialog(G.currentActivity);
		// Feature requests must come before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sell_fee_mode);
		RadioGroup feeGroup = (RadioGroup)dialog.findViewById(R.id.RdioGroup);
		RadioButton fee0 = (RadioButton)dialog.findViewById(R.id.Rdio0);
		RadioButton fee1 = (RadioButton)dialog.findViewById(R.id.Rdio1);
		RadioButton fee2 = (RadioButton)dialog.findViewById(R.id.Rdio2);
		RadioButton fee3 = (RadioButton)dialog.findViewById(R.id.Rdio3);
		RadioButton fee4 = (RadioButton)dialog.findViewById(R.id.Rdio4);
		RadioButton fee5 = (RadioButton)dialog.findViewById(R.id.Rdio5);
		Button okBtn = (Button)dialog.findViewById(R.id.btnOk);
		Button cancelBtn = (Button)dialog.findViewById(R.id.btnCancel);
		AppUtils.applyBackground(okBtn, R.drawable.btn_dialog);
		AppUtils.applyBackground(cancelBtn, R.drawable.btn_dialog);
		for (int i = 0; i < G.feeTitles.size(); i++) {
			feeGroup.getChildAt(i).setVisibility(View.VISIBLE);
			((RadioButton)feeGroup.getChildAt(i)).setText(G.feeTitles.get(i));
		}
		// setButtonTintList exists only from API 21. Older devices keep the default radio colours.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ColorStateList radioColors = new ColorStateList(
					new int[][] { new int[] { -android.R.attr.state_checked },
						new int[] { android.R.attr.state_checked } },
					new int[] { Color.parseColor("#5D4037"),
						Color.parseColor("#bcaaa4") });
			fee0.setButtonTintList(radioColors);
			fee1.setButtonTintList(radioColors);
			fee2.setButtonTintList(radioColors);
			fee3.setButtonTintList(radioColors);
			fee4.setButtonTintList(radioColors);
			fee5.setButtonTintList(radioColors);
			fee0.invalidate();
			fee1.invalidate();
			fee2.invalidate();
			fee3.invalidate();
			fee4.invalidate();
			fee5.invalidate();
		}
		switch (G.sellFeeMode) {
			case 0: feeGroup.check(R.id.Rdio0); break;
			case 1: feeGroup.check(R.id.Rdio1); break;
			case 2: feeGroup.check(R.id.Rdio2); break;
			case 3: feeGroup.check(R.id.Rdio3); break;
			case 4: feeGroup.check(R.id.Rdio4); break;
			case 5: feeGroup.check(R.id.Rdio5);
		}
		// Starts at the current mode. The preselection above runs before the listener is
		// attached, so only a pick made by the user changes this value.
		AtomicInteger checkedFee = new AtomicInteger(G.sellFeeMode);
		feeGroup.setOnCheckedChangeListener((group, checkedId) -> {
			int feeMode;
			switch (checkedId) {
				case R.id.Rdio0: feeMode = 0; break;
				case R.id.Rdio1: feeMode = 1; break;
				case R.id.Rdio2: feeMode = 2; break;
				case R.id.Rdio3: feeMode = 3; break;
				case R.id.Rdio4: feeMode = 4; break;
				case R.id.Rdio5: feeMode = 5; break;
				default: return;
			}
			checkedFee.set(feeMode);
		});
		okBtn.setOnClickListener((view) -> {
			switch (checkedFee.get()) {
				case 0: G.sellFeeMode = 0; break;
				case 1: G.sellFeeMode = 1; break;
				case 2: G.sellFeeMode = 2; break;
				case 3: G.sellFeeMode = 3; break;
				case 4: G.sellFeeMode = 4; break;
				case 5: G.sellFeeMode = 5;
			}
			if (fromStockSelect) {
				G.factorListMode = 2;
				AppUtils.openActivity(StockSelectActivity.class, 2);
			} else {
				AppUtils.refreshAdapter(G.stockSearchAdapter);
			}
			dialog.dismiss();
		});
		// Cancel resets the mode to 0 rather than keeping the previous one.
		cancelBtn.setOnClickListener((view) -> {
			G.sellFeeMode = 0;
			dialog.dismiss();
		});
		dialog.show();
		// The dialog fills the screen in both directions.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Count × unit price for the current fee mode. Reward rows give "0", and a zero product gives
	 * "". For example, sellPrice 2500 with selectedQuantity 3 gives 7500 formatted.
	 */
	public static String lineTotalText(StyleConfig row) {
		if (row.reward)
			return "0";
		try {
			if (G.sellFeeMode == 0)
				return (G.factorPerson.useAltPrice)
					? formatAmount(row.altSellPrice * row.selectedQuantity)
					: formatAmount(row.sellPrice * row.selectedQuantity);
			switch (G.sellFeeMode) {
				case 1: return formatAmount(row.price1 * row.selectedQuantity);
				case 2: return formatAmount(row.price2 * row.selectedQuantity);
				case 3: return formatAmount(row.price3 * row.selectedQuantity);
				case 4: return formatAmount(row.price4 * row.selectedQuantity);
				case 5: return formatAmount(row.price5 * row.selectedQuantity);
			}
		} catch (Exception e) {}
		return formatAmount(row.sellPrice * row.selectedQuantity);
	}
}
