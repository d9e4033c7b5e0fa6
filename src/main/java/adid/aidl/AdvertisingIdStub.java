/*
 * Turns an IBinder into an AdvertisingIdService; a null binder gives null.
 */
package adid.aidl;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends AbstractBinderStub implements AdvertisingIdService {
    public static AdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A non-null local interface means the service lives in this process and is called
        // directly; otherwise calls go through an AdvertisingIdProxy.
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (iInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) iInterface;
        }
        return new AdvertisingIdProxy(binder);
    }
}
