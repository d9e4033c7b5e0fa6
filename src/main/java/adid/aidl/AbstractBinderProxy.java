/*
 * Base for client-side Binder proxies: keeps the remote IBinder, builds request parcels headed by
 * the stored interface descriptor, and runs one blocking transaction per call. Subclasses hand
 * obtainParcelWithToken's parcel to transactAndRead and must recycle the reply it returns.
 */
package adid.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractBinderProxy implements IInterface {

    private final IBinder remote;

    private final String descriptor;

    protected AbstractBinderProxy(IBinder remote, String descriptor) {
        this.remote=remote;
        this.descriptor="com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel transactAndRead(int transactionId, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(transactionId, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, and the reply
            // is then recycled here; the request parcel is recycled in every case, so callers must
            // not reuse it.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }
}
