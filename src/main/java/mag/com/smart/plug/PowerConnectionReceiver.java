/*
 * Refreshes every battery widget whenever this receiver gets a broadcast, whatever its action.
 */
package mag.com.smart.plug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmartWidgetBat.updateWidgets(context);
    }
}
