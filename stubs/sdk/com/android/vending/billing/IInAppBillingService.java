// Stand-in for the AIDL interface of Google Play's in-app billing service (protocol version 3),
// written by hand instead of generated from its .aidl file. Stub.asInterface hands back a local
// service as itself (the Robolectric stand-in binds one); a remote binder gets Proxy, which makes
// the five calls with Binder.transact in the interface's call order. There is no onTransact: no
// service in this project answers over a real binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Client side for a service in another process. */
    class Proxy implements IInAppBillingService {
        private final IBinder mRemote;

        /**
         * Code outside this file can reach Proxy as IInAppBillingService.Proxy here, while
         * AIDL-generated code keeps Proxy private inside Stub.
         */
        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return number(call(1, apiVersion, new String[] { packageName, type }, null, false));
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            return bundle(call(2, apiVersion, new String[] { packageName, type }, skusBundle, true));
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException {
            return bundle(call(3, apiVersion, new String[] { packageName, sku, type, developerPayload }, null, false));
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                throws RemoteException {
            return bundle(call(4, apiVersion, new String[] { packageName, type, continuationToken }, null, false));
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            return number(call(5, apiVersion, new String[] { packageName, purchaseToken }, null, false));
        }

        /** Sends one call (apiVersion, the strings, then the bundle if any) and returns the read reply. */
        private Parcel call(int index, int apiVersion, String[] strings, Bundle bundle, boolean withBundle)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                data.writeInt(apiVersion);
                for (String s : strings) {
                    data.writeString(s);
                }
                if (withBundle) {
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                }
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index - 1, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
            }
            return reply;
        }

        private static int number(Parcel reply) {
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private static Bundle bundle(Parcel reply) {
            try {
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }
    }
}
