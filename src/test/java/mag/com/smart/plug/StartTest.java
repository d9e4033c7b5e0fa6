/*
 * Checks the startup path and the main screen under Robolectric: the permission screen, the
 * splash, MainActivity's tabs, the About page chosen by locale, and the details panel with its
 * report. setUp sends a battery broadcast before every test. nextStarted idles the main looper,
 * then takes the next started-activity intent from the application's shadow. Tests check which
 * activity comes next and whether the current one finishes. Some tests change static flags on
 * SmartPlugFragment, MainActivity and App and write the switchDebug preference before opening
 * screens.
 */
package mag.com.smart.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ralberen.AboutFragment;
import app.ralberen.DeviceCommandTask;
import app.ralberen.PlugFragment;
import app.ralberen.SmartPlugFragment;

/** The launch, permission screen, splash, main screen, about, details and report. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {
    /**
     * The application's shadow records granted permissions and each activity started from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.battery(80, 300, false);
    }

    /**
     * Idles first because some activities are started from posted work rather than during the call
     * itself.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The permission buttons show their state by background tint: red while a permission is
     * needed, green once granted.
     */
    private static int tint(Button button) {
        return button.getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void launcherWithPermissionGoesToSplash() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only create() is run: with the notification permission already granted, the screen
        // forwards to the splash and finishes without being shown.
        Permission_start start = Robolectric.buildActivity(Permission_start.class).create().get();
        assertEquals(SpActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void permissionScreenAsksAndShowsEachPermission() {
        Permission_start start = Robolectric.buildActivity(Permission_start.class).setup().get();
        assertFalse(start.isFinishing());
        Button notifications = start.findViewById(R.id.button_ps);
        Button battery = start.findViewById(R.id.button_pb);
        assertEquals(start.getString(R.string.permission_needed), notifications.getText().toString());
        // Battery optimisation is not yet ignored, so the battery button starts red.
        assertEquals(start.getColor(R.color.ButtonRed), tint(battery));

        notifications.performClick();
        // The request is made with the activity's own notificationRequestCode, which the result
        // below has to carry.
        assertEquals(start.notificationRequestCode, shadowOf(start).getLastRequestedPermission().requestCode);
        start.onRequestPermissionsResult(start.notificationRequestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(start.getString(R.string.permission_needed), notifications.getText().toString());
        assertEquals(start.getColor(R.color.ButtonRed), tint(notifications));

        // While not exempt, the battery button asks for the exemption for this package.
        battery.performClick();
        Intent exemption = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:mag.com.smart.plug", exemption.getDataString());
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // onResume re-reads the exemption that the PowerManager shadow now reports, so the button
        // turns green and reads granted.
        start.onResume();
        assertEquals(start.getString(R.string.granted), battery.getText().toString());
        assertEquals(start.getColor(R.color.green_psp), tint(battery));
        // Once exempt, the same button opens the general optimisation settings instead.
        battery.performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());

        start.findViewById(R.id.settingsbutton).performClick();
        Intent details = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:mag.com.smart.plug", details.getDataString());

        // Allowed: the screen is recreated and goes on to the splash.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start.onRequestPermissionsResult(start.notificationRequestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // AppStart.recreate is called statically; after a granted result it leads on to the
        // splash.
        AppStart.recreate();
        assertEquals(SpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsModeFromThePermissionsTabShowsTheScreenAndStartReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permissions tab opens Permission_start in settings mode: action "mag.setting" with
        // my_param 2.
        main.findViewById(R.id.tabPermissions).performClick();
        Intent settings = nextStarted();
        assertEquals("mag.setting", settings.getAction());
        assertEquals(2, settings.getIntExtra("my_param", 0));
        Permission_start start = Robolectric.buildActivity(Permission_start.class, settings).setup().get();
        // In settings mode the screen stays open even though the permission is granted, and only
        // the start button finishes it.
        assertFalse(start.isFinishing());
        assertEquals(start.getString(R.string.granted), ((Button) start.findViewById(R.id.button_ps)).getText().toString());
        start.findViewById(R.id.start_button).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void splashHandsOverToTheMainScreen() {
        SpActivity splash = Robolectric.buildActivity(SpActivity.class).setup().get();
        // The splash records itself in a static and sets App's density to the screen width divided
        // by 640.
        assertSame(splash, SpActivity.instance);
        assertEquals(App.getInstance().screenWidth / 640.0f, App.getInstance().density, 0.0001f);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void splashInRussianWaitsForTheAdLoaderThenHandsOver() {
        // The ru qualifier sets App.language to "ru" before any activity is built.
        assertEquals("ru", App.language);
        SpActivity splash = Robolectric.buildActivity(SpActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // No app-open ad has been loaded here, yet the splash still hands over.
        assertEquals(null, App.appOpenAd);
    }

    private static Object shown(MainActivity main) {
        // Idling commits the posted fragment transaction before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void mainScreenTabsShowTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(MainActivity.isForeground);
        // firstTab is the plug tab, kept in a static, and the plug screen is shown first by
        // default.
        assertSame(main.findViewById(R.id.tabPlug), MainActivity.firstTab);
        assertTrue(shown(main) instanceof PlugFragment);
        assertTrue(MainActivity.firstTab.isSelected());
        // Cleared before the devices tab is opened; the device tests set it true instead.
        SmartPlugFragment.autoLoadPending = false;
        main.findViewById(R.id.tabDevices).performClick();
        assertTrue(shown(main) instanceof SmartPlugFragment);
        assertTrue(main.findViewById(R.id.tabDevices).isSelected());
        main.findViewById(R.id.tabAbout).performClick();
        assertTrue(shown(main) instanceof AboutFragment);
        // Pausing the activity clears the static foreground flag.
        controller.pause();
        assertFalse(MainActivity.isForeground);

        // keystart 2 opens About directly instead of the plug screen.
        MainActivity aboutFirst = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("keystart", 2)).setup().get();
        assertTrue(shown(aboutFirst) instanceof AboutFragment);
    }

    @Test
    public void aboutShowsTheEnglishPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("keystart", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The default locale loads the English asset, and the About screen leaves mainScreenActive
        // false.
        assertEquals("file:///android_asset/about_en.html", shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertFalse(App.mainScreenActive);
        assertTrue(new String(app.getAssets().open("about_en.html").readAllBytes(), "UTF-8").contains("smart plug"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void aboutShowsTheRussianPageInRussian() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("keystart", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Under the ru qualifier the page without the language suffix is loaded.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(app.getAssets().open("about.html").available() > 0);
    }

    @Test
    public void detailsPanelOpensAndClosesAndTheReportSendsTheLastReply() {
        // switchDebug must be set before the screen is built, because the report row's visibility
        // is read when the devices screen is made.
        Host.preference("switchDebug", true);
        SmartPlugFragment.autoLoadPending = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("keystart", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View details = main.findViewById(R.id.detailsProgress);
        assertEquals(View.GONE, details.getVisibility());
        // Each header click toggles the details panel between gone and visible.
        main.findViewById(R.id.header).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        main.findViewById(R.id.header).performClick();
        assertEquals(View.GONE, details.getVisibility());

        View report = main.findViewById(R.id.linearLayoutPutt);
        assertEquals(View.VISIBLE, report.getVisibility());
        // The report sends whatever reply is held here as the email body, wrapped in a chooser.
        DeviceCommandTask.lastResult = "{\"status\":\"ok\",\"devices\":[]}";
        report.performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(DeviceCommandTask.lastResult, email.getStringExtra(Intent.EXTRA_TEXT));
        // The report row stops being clickable after one send.
        assertFalse(report.isClickable());

        // With switchDebug off, the devices screen hides the report row when it is built again.
        Host.preference("switchDebug", false);
        main.findViewById(R.id.tabAbout).performClick();
        main.findViewById(R.id.tabDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutPutt).getVisibility());
    }
}
