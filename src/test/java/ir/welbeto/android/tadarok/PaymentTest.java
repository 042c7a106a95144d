/*
 * Drives PeymentActivity through a card payment handed off to an external POS app, whose bound
 * payment service is replaced by a Binder that records each call into calls. start registers that
 * binder and builds the activity, pay clicks the pay button, checks the requested intent and feeds
 * back a result with a chosen State, and each test then checks which service calls were made and
 * which toast appeared. JUnit builds a new instance for each test, so calls starts empty every
 * time.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.payment.pos.service.PaymentService;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.activity.PeymentActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Service calls in the order they arrived, as "verify R77 <resNum>", "settle R77" or "reverse
     * R77 <resNum>", so tests can check both count and position.
     */
    private final List<String> calls = new ArrayList<>();

    /** The POS app's service as bound by package name: this one verifies with the given answer and records the calls. */
    private PeymentActivity start(android.os.IBinder pos) {
        // Robolectric answers any bindService for this component with pos, so this must be
        // registered before the activity is built, because the activity binds during setup.
        ComponentName proxy = new ComponentName("ir.sep.android.smartpos", "ir.sep.android.Service.Proxy");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(proxy), proxy, pos);
        PeymentActivity pay = Robolectric.buildActivity(PeymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PeymentActivity.class)).setup().get();
        // Runs the posted connection callback so the activity holds the service before the pay
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return pay;
    }

    /**
     * verifyPayment returns the given value, while settle and reverse always return 0, so a test
     * picks only the verify outcome.
     */
    private PaymentService.Stub posAnswering(int verify) {
        return new PaymentService.Stub() {
            public int verifyPayment(int code, String refNum, String resNum) {
                calls.add("verify " + refNum + " " + resNum);
                return verify;
            }

            public int settlePayment(String refNum) {
                calls.add("settle " + refNum);
                return 0;
            }

            public int reversePayment(int code, String refNum, String resNum) {
                calls.add("reverse " + refNum + " " + resNum);
                return 0;
            }
        };
    }

    /** Pays through the POS app and hands back its result with the given State. */
    private void pay(PeymentActivity pay, int state) {
        AppDriver.click(pay.findViewById(R.id.button));
        // Takes the intent the click sent for a result and checks it targets the POS activity with
        // an Amount of 2000.
        Intent asked = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals("ir.sep.android.smartpos.ThirdPartyActivity", asked.getComponent().getClassName());
        assertEquals(2000, asked.getIntExtra("Amount", 0));
        // RefNum is fixed at R77 for the assertions, while ResNum is echoed from the request so
        // the activity can match the answer to its own purchase.
        shadowOf(pay).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("State", state)
                .putExtra("RefNum", "R77").putExtra("ResNum", asked.getStringExtra("ResNum")));
    }

    /** A paid purchase that the POS verifies with 1 is settled. */
    @Test
    public void paidPurchaseIsVerifiedAndSettled() {
        PeymentActivity pay = start(posAnswering(1));
        pay(pay, 0);
        // Verify comes first, then settle, so there are two entries and the second is the settle.
        assertEquals(2, calls.size());
        assertEquals("settle R77", calls.get(1));
        assertEquals("Purchase did sucssessful....", ShadowToast.getTextOfLatestToast());
    }

    /** A purchase the POS reports failed is reversed with its numbers. */
    @Test
    public void failedPurchaseIsReversed() {
        PeymentActivity pay = start(posAnswering(1));
        pay(pay, 2);
        // With State 2 there is no verify, only a single reverse carrying R77 and the echoed
        // ResNum.
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0).startsWith("reverse R77 "));
    }

    /** The stand-in POS answers unpaid: the verify fails and nothing is settled. */
    @Test
    public void unpaidVerifyIsShownAsFailed() {
        // A bare Binder implements none of the service's methods, so the verify does not report
        // success and the failure toast is shown.
        PeymentActivity pay = start(new Binder());
        pay(pay, 0);
        assertEquals("Purchase did faild....", ShadowToast.getTextOfLatestToast());
    }
}
