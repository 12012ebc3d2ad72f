/*
 * Gets the advertising ID by binding Google Play services' advertising-ID service and making one
 * Binder call on it. getAdvertisingIdInfo first checks that the service resolves, then binds it
 * and waits on a queue for the binder that the connection callback delivers. It sends one
 * transaction whose reply holds the id string, and unbinds on every path after a successful bind.
 * AdInfo carries the result, and createEmpty gives the no-ID case callers fall back to.
 */
package co.brivalix.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the device's advertising ID from Google Play services' advertising-ID service. Where
 * Google Play services are absent the service cannot be bound and this throws; callers then use
 * the empty AdInfo.
 */
public class AdvertisingIdClient {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction code of the id call; its reply holds an exception header followed by the id
     * string.
     */
    private static final int TRANSACTION_GET_ID = 1;

    public static final class AdInfo {
        private final String id;

        private AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * No advertising ID: the id is the empty string.
         */
        public static AdInfo createEmpty() {
            return new AdInfo("");
        }
    }

    /**
     * Blocks until the service answers (at most 10 s), so it must not run on the main thread,
     * where the connection is delivered.
     */
    public static AdInfo getAdvertisingIdInfo(Context context)
            throws IOException, InterruptedException, TimeoutException, RemoteException {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new IOException("Google Play services advertising ID service not available");
        }

        // The queue hands the binder from the connection callback to the thread blocked in poll; a
        // null binder is never offered, so that case ends in the timeout.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A false result means nothing was bound, so this throws before the try whose finally
        // unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Could not bind the advertising ID service");
        }
        try {
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new TimeoutException("Advertising ID service did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token goes first; a Binder service built on AIDL checks it against
                // its own descriptor before reading anything else.
                data.writeInterfaceToken(SERVICE_INTERFACE);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                // readException rethrows a failure the service wrote into the reply before the id
                // string is read.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinding in finally covers the timeout, a RemoteException from transact and a
            // successful read alike.
            context.unbindService(connection);
        }
    }
}
