/*
 * Runs a card purchase through an external POS app and then finalises it over a bound AIDL
 * service. onCreate binds the service and wires the button, which starts the POS activity with a
 * fresh random ResNum. onActivityResult reads State, RefNum and ResNum from the reply and either
 * verifies or reverses the transaction. Both paths call paymentService, which exists only between
 * onServiceConnected and onServiceDisconnected, so they depend on the bind from onCreate having
 * connected by the time a result comes back. onDestroy unbinds the connection made in onCreate.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.payment.pos.service.PaymentService;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;

import java.util.UUID;

/**
 * Payment activity.
 * The button starts a purchase on the POS app; the result is then verified or reversed.
 */
public class PeymentActivity extends EnhancedActivity {
    Button payButton;
    PaymentServiceConnection serviceConnection;
    /**
     * Set from the binder in onServiceConnected and set to null in onServiceDisconnected; it is
     * public, but only the inner connection class writes it here.
     */
    public PaymentService paymentService;

    private void reverseTransaction(String refNum, String resNum) {
        try {
            paymentService.reversePayment(1,refNum , resNum);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void confirmTransaction(String refNum, String resNum) {
        try {
            int result = paymentService.verifyPayment(1,refNum , resNum);
            // verifyPayment's return code picks the branch: 0 only shows the success toast, 1
            // shows it and then settles by refNum, and any other value shows the failure toast. A
            // RemoteException from either remote call is printed and goes no further.
            if (result == 0) {
                Toast.makeText(getBaseContext(), "Purchase did sucssessful....",
                        Toast.LENGTH_LONG).show();
            } else if (result == 1) {
                Toast.makeText(getBaseContext(), "Purchase did sucssessful....",
                        Toast.LENGTH_LONG).show();
                paymentService.settlePayment(refNum);
            } else
                Toast.makeText(getBaseContext(), "Purchase did faild....",
                        Toast.LENGTH_LONG).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void bindPaymentService() {
        Log.i("TAG", "initService()");
        serviceConnection = new PaymentServiceConnection();

        Intent serviceIntent = new Intent();
        // The intent names the other app's package and service class explicitly. BIND_AUTO_CREATE
        // starts the service if it is not running. The returned flag only says whether the bind
        // was accepted, because the binder itself arrives later through PaymentServiceConnection.
        serviceIntent.setClassName("ir.sep.android.smartpos", "ir.sep.android.Service.Proxy");
        boolean bound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i("TAG", "initService() bound value: " + bound);
    }

    private void unbindPaymentService() {
        // Uses the connection created in bindPaymentService and then drops it, so it pairs with
        // exactly one bind; onDestroy is the only caller.
        unbindService(serviceConnection);
        serviceConnection = null;
        Log.d("TAG", "releaseService(): unbound.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // State defaults to -1 when the extra is absent, so such a reply takes the reverse path;
        // RefNum and ResNum are then null if they are missing too.
        int state  = data.getIntExtra("State",-1);
        String refNum = data.getStringExtra("RefNum");
        String resNum = data.getStringExtra("ResNum");

        if(state == 0) {
            Toast.makeText(getBaseContext(), "Purchase did sucssessful....",
                    Toast.LENGTH_LONG).show();
            // Only State 0 leads to verification; any other state reverses the transaction with
            // the same reference numbers.
            confirmTransaction(refNum,resNum);
        }else{
            Toast.makeText(getBaseContext(), "Purchase did faild....",
                    Toast.LENGTH_LONG).show();
            reverseTransaction(refNum,resNum);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peyment);

        bindPaymentService();

        payButton = findViewById(R.id.button);
        EditText amountText=findViewById(R.id.editText);
        payButton.setOnClickListener(view -> {
            // Each tap gets a new random UUID as ResNum, and the POS app passes it back with
            // RefNum so that this purchase can be verified or reversed.
            final String resNum = UUID.randomUUID().toString();
            Intent intent = new Intent();
            intent.putExtra("TransType", 1);
            intent.putExtra("Amount", 2000);
            intent.putExtra("ResNum", resNum);
            intent.putExtra("AppId", "1");
            intent.setComponent(new ComponentName("ir.sep.android.smartpos",
                    "ir.sep.android.smartpos.ThirdPartyActivity"));

            // The reply is handled in onActivityResult, which does not check this request code 1.
            startActivityForResult(intent, 1);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindPaymentService();
    }

    class PaymentServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // asInterface wraps the raw binder as the PaymentService interface that
            // confirmTransaction and reverseTransaction call.
            paymentService =
                    PaymentService.Stub.asInterface(boundService);
            Log.i("TAG", "onServiceConnected(): Connected");
            Toast.makeText(G.appContext, "AIDLExample Service connected"
                    , Toast.LENGTH_LONG).show();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            paymentService = null;
            Log.i("TAG", "onServiceDisconnected(): Disconnected");
            Toast.makeText(G.appContext, "AIDLExample Service Connected"
                    , Toast.LENGTH_LONG).show();
        }
    }


}
