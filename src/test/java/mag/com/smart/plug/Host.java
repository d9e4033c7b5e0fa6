package mag.com.smart.plug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import smarthome.SmartHomeServer;

/** Plays the parts of Android and of the smart-home cloud that the tests need. */
final class Host {
    private Host() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in API with a fresh copy of stubs/home.json, on 127.0.0.1:443. */
    static SmartHomeServer server() throws Exception {
        return new SmartHomeServer(new File("stubs/home.json"), new File("target/smarthome-test.p12"), 443);
    }

    static void preference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The sticky battery broadcast that Android keeps; temperature in tenths of a degree. */
    static void battery(int level, int temperature, boolean plugged) {
        battery(level, temperature, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }

    /** As above, plugged in the way that the EXTRA_PLUGGED value names, e.g. BATTERY_PLUGGED_WIRELESS. */
    static void battery(int level, int temperature, int plugged) {
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new WorkManager for this test's application, running its work at once on the caller. */
    static void workManager() {
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), configuration, new WorkManagerTaskExecutor(Runnable::run), true));
    }
}
