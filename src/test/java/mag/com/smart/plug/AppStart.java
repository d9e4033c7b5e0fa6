package mag.com.smart.plug;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, under Robolectric: the launcher Permission_start with the
 * app's own App, then each activity that the app starts, saving a PNG of every screen reached in
 * target/screens. Where the permission screen asks for notifications, it plays the user who
 * allows them. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Android starts the providers of the manifest; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider.class, "mag.com.smart.plug.androidx-startup");
        // A phone always holds the sticky battery broadcast; the app reads it on its screens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null && intent.getComponent() != null; screen++) {
            Activity activity = launch(intent);
            save(activity, screen);
            if (activity instanceof Permission_start && !activity.isFinishing()) {
                // The user asks for the permission and allows it; the app recreates the screen.
                activity.findViewById(R.id.button_ps).performClick();
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                activity.onRequestPermissionsResult(((Permission_start) activity).notificationRequestCode,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
                recreate();
            }
            intent = shadowOf(app).getNextStartedActivity();
            System.out.println("Started: " + intent);
        }
    }

    /**
     * Runs a recreate that the app asked for. Robolectric resumes the new activity even when it
     * finished in onCreate, which Android does not do, and Permission_start's onResume then finds
     * no views: what the new activity started before finishing stands.
     */
    static void recreate() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException finishedInOnCreate) {
            System.out.println("Recreated activity finished in onCreate");
        }
    }

    private static Activity launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate goes no further, as on Android.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void save(Activity activity, int screen) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + file);
    }
}
