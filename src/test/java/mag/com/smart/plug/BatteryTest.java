/*
 * Exercises the battery side of the app under Robolectric: the plug screen's readings and
 * charge-limit pickers, the charge-control switch with BatService and the battery_service timer,
 * the home-screen widget, and BatService turning the plug off and on through SmartHomeServer.
 * Tests feed battery states through Host.battery and saved values through Host.preference. They
 * then check the default shared preferences, Robolectric's records of started and stopped services
 * and activities, and WorkManager's work for the battery_service tag. Temperatures are in tenths
 * of a degree throughout, so 287 shows as 28.7°C.
 */
package mag.com.smart.plug;

import static mag.com.smart.plug.Host.preference;
import static mag.com.smart.plug.Host.preferences;
import static mag.com.smart.plug.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ralberen.CertificateFetchTask;
import app.ralberen.DeviceCommandTask;
import app.smarthome.SmartHomeParser;
import mag.com.smart.plug.ui.TimerWorker;
import smarthome.SmartHomeServer;

/** The battery display, limits, charge control, service, timer and widget. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BatteryTest {
    /**
     * Set only by the plug-switching test; tearDown stops it when present.
     */
    private SmartHomeServer server;
    /**
     * Kept so tests can move the same activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Host.workManager();
        // Each test starts unplugged at level 80 and a temperature of 300, which is 30.0°C.
        Host.battery(80, 300, false);
        // The timer and widget tests change these static flags themselves, so each test is reset
        // to false before it starts.
        BatService.serviceRunning = false;
        MainActivity.batServiceRunning = false;
        MainActivity.clickPending = false;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void openPlugScreen() {
        // Without a keystart extra, getIntExtra falls back to 0, so onCreate opens the plug tab.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Host.context(), MainActivity.class)).setup();
        main = controller.get();
        // Runs the posted fragment transaction so the plug screen's views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static List<WorkInfo.State> states() throws Exception {
        List<WorkInfo.State> states = new java.util.ArrayList<>();
        // Takes every request with the tag, including finished or cancelled ones, so a list
        // holding only ENQUEUED means exactly one pending run.
        for (WorkInfo info : WorkManager.getInstance(Host.context()).getWorkInfosByTag("battery_service").get()) {
            states.add(info.getState());
        }
        return states;
    }

    private static void serviceListed(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(Host.context(), BatService.class);
        // Replaces the running-service list that ActivityManager reports with either BatService or
        // nothing.
        shadowOf((ActivityManager) Host.context().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plugScreenShowsTheLevelAndTemperatureThatTheServiceSaved() {
        // A saved level of 47 is expected to pick baticon40, and the saved temperature of 287
        // reads as 28.7°C.
        preference("levelBT", 47);
        preference("bat_temper", 287);
        openPlugScreen();
        assertEquals("28.7\u00B0C", text(R.id.temperText));
        ImageView level = main.findViewById(R.id.notific_battery);
        assertEquals(R.drawable.baticon40, shadowOf(level.getDrawable()).getCreatedFromResId());
        // Row 56 (2 x 28 degrees) of the temperature scale.
        int tint = ((PorterDuffColorFilter) ((ImageView) main.findViewById(R.id.notific_battery_level)).getColorFilter()).getColor();
        assertEquals(Color.argb(180, 38, 188, 92), tint);
    }

    @Test
    public void chargeLimitsAreSavedWhenThePickersCloseAndOnPause() {
        openPlugScreen();
        // The first click on batLayout shows the pickers; the second click, below, hides them and
        // saves.
        main.findViewById(R.id.batLayout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pickersLay).getVisibility());
        NumberPicker battery = main.findViewById(R.id.batteryPicker);
        NumberPicker temperature = main.findViewById(R.id.tempPicker);
        // The battery limit ranges from 60 to 100 percent and the temperature limit from 30 to
        // 50°C.
        assertEquals(60, battery.getMinValue());
        assertEquals(100, battery.getMaxValue());
        assertEquals(30, temperature.getMinValue());
        assertEquals(50, temperature.getMaxValue());
        battery.setValue(85);
        temperature.setValue(40);
        main.findViewById(R.id.batLayout).performClick();
        assertEquals(85, preferences().getInt("maxBatOff", 0));
        assertEquals(40, preferences().getInt("maxCOff", 0));
        assertTrue(text(R.id.chargeInfo).contains("85%"));
        assertTrue(text(R.id.chargeInfo).contains("40\u00B0C"));

        // The pickers are closed by now, so the value 70 can reach maxBatOff only through the save
        // in onPause.
        battery.setValue(70);
        controller.pause();
        assertEquals(70, preferences().getInt("maxBatOff", 0));
    }

    /** Draws the screen frame by frame with the clock running, as a phone does: scrolls run from draw. */
    private void drawFrames() {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Five steps of 100 ms give 500 ms of clock, each followed by a draw that lets the
        // pickers' scrolling advance.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(canvas);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chargeLimitsComeBackUnchangedAfterReturningToTheApp() {
        openPlugScreen();
        NumberPicker battery = main.findViewById(R.id.batteryPicker);
        NumberPicker temperature = main.findViewById(R.id.tempPicker);
        main.findViewById(R.id.batLayout).performClick();
        drawFrames();
        battery.setValue(87);
        temperature.setValue(39);
        main.findViewById(R.id.batLayout).performClick();
        // Two rounds of leaving and returning; each round reopens the pickers and checks that
        // neither the pickers nor the saved limits drift from 87 and 39.
        for (int homeAndBack = 0; homeAndBack < 2; homeAndBack++) {
            controller.pause().stop().restart().resume();
            drawFrames();
            main.findViewById(R.id.batLayout).performClick();
            drawFrames();
            assertEquals(87, battery.getValue());
            assertEquals(39, temperature.getValue());
            main.findViewById(R.id.batLayout).performClick();
            assertEquals(87, preferences().getInt("maxBatOff", 0));
            assertEquals(39, preferences().getInt("maxCOff", 0));
        }
    }

    @Test
    public void chargeControlStartsTheServiceAndTheTimerAndStopsThem() throws Exception {
        openPlugScreen();
        Switch control = main.findViewById(R.id.swControl);
        // Marks the switch pressed, as a touch would, before the click that turns it on.
        control.setPressed(true);
        control.performClick();
        assertTrue(preferences().getBoolean("start_on_off", false));
        assertEquals(BatService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        // Exactly one battery_service request exists, and it is waiting to run.
        assertEquals(Collections.singletonList(WorkInfo.State.ENQUEUED), states());

        control.performClick();
        assertFalse(preferences().getBoolean("start_on_off", true));
        // Switching off cancels the pending timer, so no request is left ENQUEUED.
        assertFalse(states().contains(WorkInfo.State.ENQUEUED));
        assertEquals(BatService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openingThePlugScreenRestoresChargeControl() {
        // With start_on_off saved and no running service listed, opening the screen starts
        // BatService.
        preference("start_on_off", true);
        openPlugScreen();
        assertEquals(BatService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        // With the service listed as running, the switch shows charge control as on.
        serviceListed(true);
        openPlugScreen();
        assertTrue(((Switch) main.findViewById(R.id.swControl)).isChecked());

        // The service is gone when the user comes back: charge control stays on.
        serviceListed(false);
        controller.pause().stop().restart().resume();
        assertTrue(preferences().getBoolean("start_on_off", false));

        // The preference says off while the service is still listed, so opening the screen stops
        // BatService.
        serviceListed(true);
        preference("start_on_off", false);
        openPlugScreen();
        assertEquals(BatService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Runs one TimerWorker now, as WorkManager does when its delay is over. */
    private static void runTimer() {
        // No initial delay is set, so this request is due at once, unlike the successor that each
        // run schedules.
        WorkManager.getInstance(Host.context()).enqueue(
                new OneTimeWorkRequest.Builder(TimerWorker.class).addTag("battery_service").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerStartsTheServiceWhenChargeControlIsOnAndSchedulesItsNextRun() throws Exception {
        preference("start_on_off", true);
        runTimer();
        assertEquals(BatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The last ENQUEUED entry is the successor this run scheduled; WorkSpec stores its delay
        // in milliseconds, so the default refreshDelay of 60 s must read 60000.
        WorkInfo next = null;
        for (WorkInfo info : WorkManager.getInstance(Host.context()).getWorkInfosByTag("battery_service").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) next = info;
        }
        WorkSpec spec = WorkManagerImpl.getInstance(Host.context()).getWorkDatabase().workSpecDao().getWorkSpec(next.getId().toString());
        assertEquals(TimeUnit.SECONDS.toMillis(MainActivity.refreshDelay), spec.initialDelay);
        assertEquals(TimerWorker.class.getName(), spec.workerClassName);

        // While the service runs, or with charge control off, the timer starts nothing.
        BatService.serviceRunning = true;
        runTimer();
        BatService.serviceRunning = false;
        preference("start_on_off", false);
        runTimer();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void widgetShowsTheBatteryOpensTheAppAndFollowsThePower() {
        AppWidgetManager manager = AppWidgetManager.getInstance(Host.context());
        // Level 57, 312 tenths and plugged in should give "57%", "31.2°C", the battery_6_24 image
        // and the charging mark; serviceRunning set to true shows the service mark.
        int id = shadowOf(manager).createWidget(SmartWidgetBat.class, R.layout.layout_widget_batter);
        Host.battery(57, 312, true);
        BatService.serviceRunning = true;
        SmartWidgetBat.updateWidgets(Host.context());
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("57%", ((TextView) widget.findViewById(R.id.levelBT)).getText().toString());
        assertEquals("31.2°C", ((TextView) widget.findViewById(R.id.temperatureBT)).getText().toString());
        assertEquals(R.drawable.battery_6_24, shadowOf(((ImageView) widget.findViewById(R.id.battery_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageAcBat).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageservice).getVisibility());

        // The widget's button opens MainActivity with keystart 0, the plug tab; the default of -1
        // makes a missing extra fail the check.
        widget.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("keystart", -1));

        Host.battery(57, 312, false);
        BatService.serviceRunning = false;
        // There is no updateWidgets call here: the power-disconnected broadcast alone has to
        // refresh the widget, which then hides both marks.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.imageAcBat).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.imageservice).getVisibility());

        // Wireless charging counts as plugged in, so the charging mark comes back.
        Host.battery(57, 312, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        SmartWidgetBat.updateWidgets(Host.context());
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.imageAcBat).getVisibility());
    }

    /** The plug's on/off state as the stand-in serves it, fetched through the app's own task. */
    private static boolean plugOn() throws Exception {
        DeviceCommandTask fetch = new DeviceCommandTask();
        // The callback returns true, so each message the task posts is consumed without reaching
        // the handler's handleMessage.
        fetch.init(Host.context(), 4, new Handler(Looper.getMainLooper(), m -> true));
        String[] reply = new String[1];
        // executeCommandSafe runs on its own thread while the test thread polls for the reply with
        // waitUntil.
        new Thread(() -> reply[0] = fetch.executeCommandSafe(4)).start();
        waitUntil(() -> reply[0] != null);
        // The first capability's boolean state is the socket's on/off value.
        return new SmartHomeParser().parseDevice(reply[0]).capabilities[0].state.boolValue;
    }

    private static void sendCommandAndWait(int level, int temperature, boolean plugged) throws Exception {
        // Clearing lastResult first means that only a DONE written after this battery change ends
        // the wait, not one left by an earlier command.
        DeviceCommandTask.lastResult = "";
        Host.battery(level, temperature, plugged);
        waitUntil(() -> DeviceCommandTask.lastResult.contains("DONE"));
    }

    @Test
    public void serviceSwitchesThePlugAtTheLimits() throws Exception {
        server = Host.server();
        preference("token", "test-token");
        preference("device_id", "socket-1");
        // Level limit 90 with a hysteresis of 2, and a temperature limit of 44°C, which is 440 in
        // the tenths the battery reports.
        preference("maxBatOff", 90);
        preference("deltaBat", 2);
        preference("maxCOff", 44);
        CertificateFetchTask certificate = new CertificateFetchTask(Host.context());
        certificate.init(Host.context());
        certificate.execute();
        waitUntil(() -> !preferences().getString("mSertificat", "").isEmpty());
        Host.battery(80, 300, true);

        // Creates the service and delivers one start with flags 0 and start id 1; it should go
        // foreground with a notification on the smartplug channel.
        ServiceController<BatService> service = Robolectric.buildService(BatService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(0x7f0700cb, notification.getSmallIcon().getResId());
        assertEquals("smartplug", notification.getChannelId());

        // At the limit while plugged in: off.
        sendCommandAndWait(90, 300, true);
        assertFalse(plugOn());
        assertFalse(preferences().getBoolean("state_on_off", true));
        assertEquals(90, preferences().getInt("levelBT", 0));
        assertEquals(300, preferences().getInt("bat_temper", 0));
        assertTrue(preferences().getBoolean("batconnect", false));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "mag.com.batt.Info".equals(i.getAction())));

        // One under the limit, and inside the hysteresis band unplugged: nothing is sent.
        preference("state_on_off", true);
        Host.battery(89, 300, true);
        Host.battery(89, 300, false);
        assertTrue(preferences().getBoolean("state_on_off", false));

        // At the limit minus deltaBat while unplugged: on.
        sendCommandAndWait(88, 300, false);
        assertTrue(plugOn());
        assertTrue(preferences().getBoolean("state_on_off", false));

        // At the temperature limit: off, with its toast.
        sendCommandAndWait(50, 440, true);
        assertFalse(plugOn());
        assertTrue(ShadowToast.showedToast(Host.context().getString(R.string.dishargeTemperature)));

        // Cooling to one degree under the limit, unplugged at a low level: it stays off until
        // the limit minus delta, and the next broadcast switches it on.
        Host.battery(50, 430, false);
        assertFalse(preferences().getBoolean("state_on_off", true));
        Host.battery(50, 420, false);
        sendCommandAndWait(50, 420, false);
        assertTrue(plugOn());

        // Charging wirelessly at the level limit: off.
        DeviceCommandTask.lastResult = "";
        Host.battery(90, 300, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertFalse(preferences().getBoolean("state_on_off", true));
        waitUntil(() -> DeviceCommandTask.lastResult.contains("DONE"));
        assertFalse(plugOn());
        service.destroy();
    }
}
