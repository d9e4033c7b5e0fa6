/*
 * Client side of the advertising-id Binder service: each call builds a token-headed request,
 * transacts with a fixed code, reads one value from the reply and recycles the reply before
 * returning the value.
 */
package adid.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends AbstractBinderProxy implements AdvertisingIdService {

    /**
     * Package-private; instances come from AdvertisingIdStub.asInterface when the service object
     * is not in this process.
     */
    AdvertisingIdProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel reply = transactAndRead(6, obtainParcelWithToken());
        // Booleans are written and read through ParcelBooleans in both directions.
        boolean limitTrackingEnabled = ParcelBooleans.read(reply);
        reply.recycle();
        return limitTrackingEnabled;    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = transactAndRead(1, obtainParcelWithToken());
        String id = parcel.readString();
        parcel.recycle();
        return id;    }

    // The argument is not forwarded; the request always carries true.
    @Override
    public final boolean setLimitAdTracking(boolean isLimitAdTrackingEnabled) throws RemoteException {
        Parcel data = obtainParcelWithToken();
        ParcelBooleans.write(data, true);
        Parcel reply = transactAndRead(2, data);
        boolean included = ParcelBooleans.read(reply);
        reply.recycle();
        return included;    }

}
