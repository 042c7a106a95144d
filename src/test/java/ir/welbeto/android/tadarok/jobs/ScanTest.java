/*
 * A Robolectric test of the scan path from the goods search. The scan tile asks for CAMERA, and
 * the grant is delivered by hand. Results are passed straight to ScannerActivity.handleResult
 * instead of coming from a camera. A known code opens a new search screen listing that one item;
 * an unknown code leaves a toast and an empty G.foundStocks.
 */
package ir.welbeto.android.tadarok.jobs;

import static ir.welbeto.android.tadarok.AppDriver.click;
import static ir.welbeto.android.tadarok.AppDriver.loginAs;
import static ir.welbeto.android.tadarok.AppDriver.next;
import static ir.welbeto.android.tadarok.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.ScannerActivity;
import ir.welbeto.android.tadarok.view.activity.StockSearchActivity;

/** Job 14: camera permission, scanner, the scanned code found in the goods list; an unknown code says so. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void scannedCodeIsListedAndUnknownCodeIsReported() throws Exception {
        MainActivity main = loginAs("ALI", "1234");
        StockSearchActivity search = Steps.goodsSearch(main);

        click(search.findViewById(R.id.layout_scan));
        assertEquals(Manifest.permission.CAMERA, shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call onRequestPermissionsResult itself, so the test passes the
        // recorded request code with a granted result.
        search.onRequestPermissionsResult(shadowOf(search).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ScannerActivity scanner = next(search);

        // The Result carries only the text and format, with null raw bytes and result points.
        scanner.handleResult(new Result("6260001234567", null, null, BarcodeFormat.EAN_13));
        StockSearchActivity found = next(scanner);
        assertEquals(1, G.foundStocks.size());
        assertEquals("بيسكويت كرمدار 200 گرمي", G.foundStocks.get(0).name);

        // The second scan goes through the same scanner instance.
        scanner.handleResult(new Result("6269999999999", null, null, BarcodeFormat.EAN_13));
        waitFor(() -> "کالایی یافت نشد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, G.foundStocks.size());
    }
}
