/*
 * Scans a barcode with the camera, matches the decoded text against G.stockItems, and hands the
 * matches to StockSearchActivity through G.foundStocks. handleResult clears the shared list,
 * normalises the text and tries an exact code match. If nothing matches, it retries once with a
 * trimmed code. The camera runs only between onResume and onPause, and every way out opens
 * StockSearchActivity.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.model.StyleConfig;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class ScannerActivity extends EnhancedActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;


    /**
     * Unifies digit and letter forms, then appends every item whose code equals the
     * code to G.foundStocks. The list is not cleared here, so the return value is its total
     * size.
     */
    private int findMatchingStocks(String code) {
        code = code.replace('\u06cc', '\u064a');
        code = code.replace('\u06a9', '\u0643');
        code = code.replace('\u06f0', '0');
        code = code.replace('\u06f1', '1');
        code = code.replace('\u06f2', '2');
        code = code.replace('\u06f3', '3');
        code = code.replace('\u06f4', '4');
        code = code.replace('\u06f5', '5');
        code = code.replace('\u06f6', '6');
        code = code.replace('\u06f7', '7');
        code = code.replace('\u06f8', '8');
        code = code.replace('\u06f9', '9');
        // Matching uses exact string equality, so every equal entry is added, duplicates included.
        for (StyleConfig info : G.stockItems) {
            if (info.code.equals(code)) G.foundStocks.add(info);
        }
        return G.foundStocks.size();

    }

    @Override
    public void handleResult(Result rawResult) {
        // The list is cleared once per scan. findMatchingStocks only appends, so the retry below
        // starts from an empty list only because the first try found nothing.
        G.foundStocks.clear();

        String code = AppUtils.normalizeText(String.valueOf(rawResult.getText()));

        if (findMatchingStocks(code) == 0) {
            // retry without the '0' just before the last character
            StringBuilder newCode = new StringBuilder();
            char preChar = 0;
            // For codes of 3 characters or fewer, preChar stays char zero, so the retry looks up
            // the same code. For example, "12305" has '0' at index 3, so the retry looks up
            // "1235".
            if (code.length() > 3) preChar = code.charAt(code.length() - 2);
            if (preChar == '0') newCode.append(code.subSequence(0, code.length() - 2)).append(code.charAt(code.length() - 1));
            else newCode.append(code);
            if (findMatchingStocks(newCode.toString()) == 0) AppUtils.showToast("\u06a9\u0627\u0644\u0627\u06cc\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f.", true);
        }
        // Runs whether or not anything matched, with SCAN_ACTIVITY set to true.
        AppUtils.openActivity(StockSearchActivity.class, 5, new String[]{"SCAN_ACTIVITY"}, new Object[]{true});
    }

    @Override
    public void onBackPressed() {
        AppUtils.openActivity(StockSearchActivity.class, 5);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The scanner view is created here as the whole content and is started in onResume.
        setContentView(scannerView = new ZXingScannerView(this));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppUtils.openActivity(StockSearchActivity.class, 5);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera restarts. onPause only
        // stops the camera.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
