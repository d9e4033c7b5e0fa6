/*
 * Declares three advertising-id service calls: read the id, read the limit-tracking flag and set
 * it.
 */
package adid.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    String getId() throws RemoteException;

    boolean setLimitAdTracking(boolean isLimitAdTrackingEnabled) throws RemoteException;


}
