package adid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder base of the local service side: it registers itself under the advertising-id interface
 * descriptor, so queryLocalInterface in the same process answers with this object.
 */
public abstract class AbstractBinderStub extends Binder implements IInterface {
    protected AbstractBinderStub() {
        attachInterface(this, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
