/*
 * Turns a list of order rows into one JSON purchase request, posts it to the server's buy
 * endpoint, and reports the outcome through a PurchaseListener. submit builds a "Stocks" array
 * with one object per row, wraps it with device, date and customer fields, and sends it. The
 * response callbacks read the listener field when they run, so setListener should be called before
 * the reply arrives. Each submit replaces requestBody and stockArray.
 */
package ir.welbeto.android.tadarok.core;

import app.database.DatabaseManager;
import app.network.HttpPoster;
import app.model.StyleConfig;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseSender {
	private JSONObject requestBody;
	private JSONArray stockArray;
	private PurchaseListener listener;

	public PurchaseSender() {
		new DatabaseManager(G.database);
	}

	/**
	 * Whole numbers print without a decimal part: 3.0 gives "3", while 2.5 gives "2.5".
	 */
	private String formatCount(float value) {
		return (value == Math.ceil(value))
			? "" + (int)value
			: "" + value;
	}

	/**
	 * Each line's "Fi" is the unit price for feeMode with "000" prepended, so 1500 becomes
	 * "0001500". A feeMode outside 0 to 5 uses sellPrice.
	 */
	public void submit(int personId, int factorId,
		final ArrayList<StyleConfig> rows, String date, String time, String description, String personName, String address, String phone, boolean isCoWorker, byte feeMode) {
		try {
			String normalizedAddress = AppUtils.normalizeText(address);
			stockArray = new JSONArray();
			for (StyleConfig row : rows) {
				JSONObject stockLine = new JSONObject();
				stockLine.put("ID", row.stockId);
				stockLine.put("Count", formatCount(row.selectedQuantity));
				stockLine.put("Fi", (feeMode == 0)
					? "000" + (isCoWorker
							   ? row.altSellPrice
							   : row.sellPrice)
					: (feeMode == 1)
					? "000" + row.price1
					: (feeMode == 2)
					? "000" + row.price2
					: (feeMode == 3)
					? "000" + row.price3
					: (feeMode == 4)
					? "000" + row.price4
					: (feeMode == 5)
					? "000" + row.price5
					: "000" + row.sellPrice);
				stockLine.put("Cmnt", row.description);
				// Reward rows also carry the unit price as "Off", and their comment gets a fixed
				// label prepended, replacing the "Cmnt" put above. A feeMode outside 0 to 5 puts
				// no "Off", although "Fi" still holds sellPrice.
				if (row.reward) {
					if (feeMode == 0) {
						stockLine.put("Off", "000" + (isCoWorker
													 ? row.altSellPrice
													 : row.sellPrice));
					} else if (feeMode == 1) {
						stockLine.put("Off", "000" + row.price1);
					} else if (feeMode == 2) {
						stockLine.put("Off", "000" + row.price2);
					} else if (feeMode == 3) {
						stockLine.put("Off", "000" + row.price3);
					} else if (feeMode == 4) {
						stockLine.put("Off", "000" + row.price4);
					} else if (feeMode == 5) {
						stockLine.put("Off", "000" + row.price5);
					}
					stockLine.put("Cmnt", "جایزه --- " + row.description);
				}
				stockArray.put(stockLine);
			}
			requestBody = new JSONObject();
			requestBody.put("versionCode", AppUtils.getVersionCode(G.packageInfo));
			requestBody.put("versionName", AppUtils.getVersionName(G.packageInfo));
			requestBody.put("IP", AppUtils.getIpAddress(G.wifiManager));
			requestBody.put("PC", AppUtils.getDeviceName());
			requestBody.put("MyDate", date);
			requestBody.put("MyTime", time);
			requestBody.put("ID", factorId);
			requestBody.put("IDs", G.cacheDir5 + factorId);
			requestBody.put("BMode", AppConfig.instance.getSellMode());
			requestBody.put("User", "MAIN");
			requestBody.put("personID", personId);
			requestBody.put("Comment", description);
			requestBody.put("Stocks", stockArray);
			requestBody.put("sdName", personName);
			requestBody.put("sdAddr", normalizedAddress);
			requestBody.put("sdTel", phone);
			requestBody.put("BazarID", G.factorVisitorId);
			HttpPoster httpPoster = new HttpPoster();
			httpPoster.setUrl("http://" + AppUtils.getServerAddress()
				+ "/json/" + G.loginToken + "/buy");
			httpPoster.setConnectTimeout(10.0f);
			httpPoster.setReadTimeout(10.0f);
			httpPoster.setBody(requestBody);
			httpPoster.setListener(new HttpPoster.ResponseListener() {
					@Override
					public void onSuccess(String response) throws JSONException {
						// A response that is not a JSON object throws here, outside the inner try,
						// so the exception goes back to HttpPoster.
						JSONObject resObj = new JSONObject(response);
						try {
							// Only an integer 100 counts as saved, and a "SaveRes" of the string
							// "100" or any other value reports onFailed. A missing "SaveRes" or
							// "BuyID" throws and is caught below, so no listener method is called.
							if (resObj.get("SaveRes").equals(Integer.valueOf(100))) {
								if (listener != null) {
									listener.onSaved(factorId, resObj.getInt("BuyID"), AppUtils.now());
								}
							} else {
								if (listener != null) {
									listener.onFailed(factorId, AppUtils.now());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String error) {
						// A transport error reports onRejected. This is distinct from onFailed,
						// which means the server answered without success.
						if (listener != null) {
							listener.onRejected(factorId, AppUtils.now());
						}
					}
				});
			httpPoster.send();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null is allowed: each callback checks for it and then reports nothing.
	 */
	public void setListener(PurchaseListener listener) {
		this.listener = listener;
	}

	public interface PurchaseListener {
		void onSaved(int factorId, int buyId, long time);
		void onRejected(int factorId, long time);
		void onFailed(int factorId, long time);
	}
}
