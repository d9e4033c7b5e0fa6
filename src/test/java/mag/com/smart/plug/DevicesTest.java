/*
 * Runs the app's device list and plug screen end to end under Robolectric, against a local
 * SmartHomeServer that setUp starts and tearDown stops around each test. setUp puts a token in the
 * default shared preferences, sends a battery broadcast and resets static flags on
 * SmartPlugFragment, MainActivity and PlugFragment, because statics outlive any one activity.
 * open, loadList and choose must run in that order: open the tab, wait for the certificate, click
 * to load, then pick a row. Tests read views, preferences and DeviceCommandTask.lastResult, a
 * static that the background tasks write and the tests poll through Host.waitUntil.
 */
package mag.com.smart.plug;

import static mag.com.smart.plug.Host.preference;
import static mag.com.smart.plug.Host.preferences;
import static mag.com.smart.plug.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ralberen.AboutFragment;
import app.ralberen.CertificateFetchTask;
import app.ralberen.DeviceCommandTask;
import app.ralberen.PlugFragment;
import app.ralberen.SmartPlugFragment;
import smarthome.SmartHomeServer;

/** The device list, choosing a device, the plug screen and switching the plug. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DevicesTest {
    /**
     * Tests that stop the server early set this to null, so tearDown does not stop it a second
     * time.
     */
    private SmartHomeServer server;
    /**
     * Set by open; text and choose read their views from it, so they only work after open.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        preference("token", "test-token");
        Host.battery(80, 300, false);
        // Each test starts with autoLoadPending true, no pending click and an empty device type,
        // whatever the previous test left behind.
        SmartPlugFragment.autoLoadPending = true;
        MainActivity.clickPending = false;
        PlugFragment.deviceType = "";
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * The "keystart" extra picks the starting tab: 1 is the device list here, and 2 opens About in
     * the start tests. Idling runs the work that setup posted before the activity is returned.
     */
    private MainActivity open(int tab) {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.context(), MainActivity.class).putExtra("keystart", tab)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the drawable was inflated from, so icons can be compared with
     * R.drawable constants.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Opens the device list, lets the first call fetch the certificate, and loads. */
    private ListView loadList() throws InterruptedException {
        open(1);
        // The load click is held back until a non-empty mSertificat value has been stored by the
        // fetch that opening the screen starts.
        waitUntil(() -> !preferences().getString("mSertificat", "").isEmpty());
        main.findViewById(R.id.linearLayout).performClick();
        ListView list = main.findViewById(R.id.fragListView);
        // The adapter is only set once a reply has been turned into rows, so its presence marks
        // the end of loading.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private void choose(ListView list, int position) throws InterruptedException {
        // The row is built through the adapter rather than taken from the laid-out list, and its
        // deviceRow child gets the click.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.deviceRow).performClick();
        // A non-empty device name means the device reply has reached the plug screen, not just
        // that the fragment was swapped in.
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PlugFragment
                && !text(R.id.txtDevice).isEmpty());
    }

    @Test
    public void deviceListShowsSocketsAndSwitchesAndComesBackFromTheSavedReply() throws Exception {
        ListView list = loadList();
        // The stub reply gives three rows: sockets at 0 and 1, and a wall switch at 2 with its own
        // icon.
        assertEquals(3, list.getAdapter().getCount());
        View socket = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) socket.findViewById(R.id.rowHome)).getText().toString());
        assertEquals("Bedroom", ((TextView) socket.findViewById(R.id.rowRoom)).getText().toString());
        assertEquals("Charger plug", ((TextView) socket.findViewById(R.id.rowName)).getText().toString());
        assertEquals("ON", ((TextView) socket.findViewById(R.id.rowState)).getText().toString());
        assertEquals(R.drawable.ic_smartplug_r, drawable(socket.findViewById(R.id.rowIcon)));
        View wallSwitch = list.getAdapter().getView(2, null, list);
        assertEquals("Wall switch", ((TextView) wallSwitch.findViewById(R.id.rowName)).getText().toString());
        assertEquals("Kitchen", ((TextView) wallSwitch.findViewById(R.id.rowRoom)).getText().toString());
        assertEquals("OFF", ((TextView) wallSwitch.findViewById(R.id.rowState)).getText().toString());
        assertEquals(R.drawable.ic_switch, drawable(wallSwitch.findViewById(R.id.rowIcon)));
        // The whole raw reply is kept under load_json, including a name that no row above is
        // checked for.
        assertTrue(preferences().getString("load_json", "").contains("Ceiling lamp"));

        // With the server gone, a new screen rebuilds the list from the saved reply.
        server.stop();
        server = null;
        // There is no wait here: with no server, the list must be built during open from the saved
        // load_json.
        open(1);
        assertEquals(3, ((ListView) main.findViewById(R.id.fragListView)).getAdapter().getCount());
    }

    @Test
    public void aCertificateThatThePlatformDoesNotTrustIsNotStored() throws Exception {
        server.stop();
        // Same stub data but a different key store, whose certificate the platform's trust store
        // does not accept.
        server = new SmartHomeServer(new File("stubs/home.json"), new File("target/smarthome-untrusted.p12"), 443);
        CertificateFetchTask fetch = new CertificateFetchTask(Host.context());
        fetch.init(Host.context());
        // get() blocks until the fetch has finished, so the preference can be read straight after.
        fetch.execute().get();
        assertEquals("", preferences().getString("mSertificat", ""));
    }

    @Test
    public void aReplyThatArrivesAfterTheUserLeftTheListIsDropped() throws Exception {
        loadList();
        // Cleared so that the loop below waits for the second list reply rather than seeing the
        // first one.
        DeviceCommandTask.lastResult = "";
        main.findViewById(R.id.linearLayout).performClick();
        // A plain sleep loop instead of waitUntil, which idles the main looper and would deliver
        // the reply while the list is still on screen. The loop waits only until the background
        // side has the reply.
        for (long end = System.currentTimeMillis() + 15000; !DeviceCommandTask.lastResult.contains("households")
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        // Lets the task post its result, which is then delivered after the user has left for
        // About.
        Thread.sleep(200);
        main.findViewById(R.id.tabAbout).performClick();
        main.getFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
    }

    @Test
    public void withoutTokenTheListShowsTheUnauthorizedText() throws Exception {
        preference("token", "");
        open(1);
        waitUntil(() -> !preferences().getString("mSertificat", "").isEmpty());
        main.findViewById(R.id.linearLayout).performClick();
        waitUntil(() -> main.findViewById(R.id.textViewError).getVisibility() == View.VISIBLE);
        // An empty token makes the list load fail with the 401 text instead of rows.
        assertEquals(main.getString(R.string.smhErr401), text(R.id.textViewError));
    }

    @Test
    public void choosingASocketShowsItsReadingsAndSwitchingItChangesTheServer() throws Exception {
        choose(loadList(), 0);
        assertEquals("socket-1", preferences().getString("device_id", ""));
        assertEquals("Home", text(R.id.txtHome));
        assertEquals("Bedroom", text(R.id.txtRoom));
        assertEquals("Charger plug", text(R.id.txtDevice));
        assertEquals("online", text(R.id.txtOnline));
        // Online is drawn in 0xFF8888FF; the offline case below uses 0xFFFF5555.
        assertEquals(0xFF8888FF, ((TextView) main.findViewById(R.id.txtOnline)).getCurrentTextColor());
        Switch plug = main.findViewById(R.id.swPlug);
        assertTrue(plug.isChecked());
        assertEquals(R.drawable.ic_smartplug_r, drawable(main.findViewById(R.id.icSmartPlug)));
        assertEquals("V = 229.7 V", text(R.id.tv_vdc));
        assertEquals("A = 0.054 A", text(R.id.tv_amp));
        assertEquals("P = 12.4 W", text(R.id.tv_pow));

        // The user switches it off: the icon follows and the server's socket goes off.
        plug.setPressed(true);
        plug.performClick();
        assertFalse(preferences().getBoolean("state_on_off", true));
        assertEquals(R.drawable.ic_smartplug, drawable(main.findViewById(R.id.icSmartPlug)));
        // "DONE" in the last reply marks that the off command reached the server.
        waitUntil(() -> DeviceCommandTask.lastResult != null && DeviceCommandTask.lastResult.contains("DONE"));
        // clickPending plus a click on the first tab reloads the plug screen. The wait for a reply
        // with "name" makes the unchecked switch come from the server's new state and not from the
        // local toggle.
        MainActivity.clickPending = true;
        MainActivity.firstTab.callOnClick();
        waitUntil(() -> DeviceCommandTask.lastResult.contains("\"name\""));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((Switch) main.findViewById(R.id.swPlug)).isChecked());

        // Opened again without the server, the screen shows what was saved.
        server.stop();
        server = null;
        // Leaving to About and coming back rebuilds the plug screen, now from the saved values
        // only.
        main.findViewById(R.id.tabAbout).performClick();
        MainActivity.firstTab.callOnClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Charger plug", text(R.id.txtDevice));
        assertEquals("Bedroom", text(R.id.txtRoom));
        assertEquals("V = 229.7 V", text(R.id.tv_vdc));
    }

    @Test
    public void anOfflineSocketIsForcedOffAndNothingIsSent() throws Exception {
        // Row 1 is the socket the stub reports offline.
        choose(loadList(), 1);
        assertEquals("offline", text(R.id.txtOnline));
        assertEquals(0xFFFF5555, ((TextView) main.findViewById(R.id.txtOnline)).getCurrentTextColor());
        Switch plug = main.findViewById(R.id.swPlug);
        assertFalse(plug.isEnabled());
        // The reply from loading this device; it must still be the last reply after the switch is
        // refused.
        String deviceReply = DeviceCommandTask.lastResult;
        // Checking the switch in code is undone at once, and a toast tells the user why.
        plug.setChecked(true);
        assertFalse(plug.isChecked());
        assertEquals("Plug OFFLINE", ShadowToast.getTextOfLatestToast());
        // Gives a command task time to run and post if one had been started; an unchanged
        // lastResult shows none was.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(deviceReply, DeviceCommandTask.lastResult);
    }

    @Test
    public void anUnknownDeviceShowsTheNotFoundText() throws Exception {
        loadList();
        // Set after the list has loaded, so the reload below asks the server for an id it does not
        // have.
        preference("device_id", "no-such-device");
        MainActivity.clickPending = true;
        MainActivity.firstTab.callOnClick();
        waitUntil(() -> main.findViewById(R.id.infoText).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.resource_error), text(R.id.infoText));
    }
}
