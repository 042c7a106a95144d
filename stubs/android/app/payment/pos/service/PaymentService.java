// A stand-in for the service interface of the outside POS payment app that PeymentActivity binds
// by package name; that app's interface is not served by any registry. AIDL-shaped, with only the
// members PeymentActivity calls. A binder that carries a local PaymentService (a Stub, such as one
// a test hands to the activity's service connection) answers for itself; any other binder answers
// "not paid": verifyPayment returns -1, and settle and reverse do nothing.
package app.payment.pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PaymentService extends IInterface {
    int verifyPayment(int code, String refNum, String resNum) throws RemoteException;

    int settlePayment(String refNum) throws RemoteException;

    int reversePayment(int code, String refNum, String resNum) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so a call arriving through the
     * binder from another process reaches none of these methods.
     */
    abstract class Stub extends Binder implements PaymentService {
        private static final String DESCRIPTOR = "app.payment.pos.service.PaymentService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PaymentService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PaymentService) return (PaymentService) local;
            return new NotPaid(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class NotPaid implements PaymentService {
            private final IBinder remote;

            NotPaid(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int verifyPayment(int code, String refNum, String resNum) {
                return -1;
            }

            @Override
            public int settlePayment(String refNum) {
                return -1;
            }

            @Override
            public int reversePayment(int code, String refNum, String resNum) {
                return -1;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
