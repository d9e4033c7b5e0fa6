/*
 * Drives MainActivity under Robolectric to check how the account token is set, shown and cleared
 * on the device tab. Each test compares the tokenState label with the token_set or token_not_set
 * string and reads the token preference. signIn plays the whole round trip: it taps sign-in, takes
 * the SignInActivity intent that main started for a result, builds that screen, presses confirm or
 * cancel, and hands the result back to main.
 */
package mag.com.smart.plug;

import static mag.com.smart.plug.Host.preference;
import static mag.com.smart.plug.Host.preferences;
import static mag.com.smart.plug.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import app.ralberen.DeviceCommandTask;
import app.ralberen.SmartPlugFragment;
import signin.SignInActivity;

/** Signing in, pasting and resetting the account token. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // No server: the list's automatic load fails and leaves the screen alone.
        SmartPlugFragment.autoLoadPending = false;
        // keystart 1 makes onCreate click the second child of controlChips, so the fragment placed
        // in the container is the device list.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.context(), MainActivity.class).putExtra("keystart", 1)).setup().get();
        // replace(...).commit() only posts the transaction, so the looper must run before the
        // fragment's views can be found.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.header).performClick();
    }

    private String tokenState() {
        return ((TextView) main.findViewById(R.id.tokenState)).getText().toString();
    }

    /** Taps sign-in, waits out the silent sign-in and answers the stand-in's sign-in screen. */
    private String signIn(boolean confirm) throws InterruptedException {
        main.findViewById(R.id.buttonCopyToken).performClick();
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("wait_dialog") == null);
        // Pops the intent that main started for a result; the same intent goes to receiveResult
        // below, so the answer reaches main's matching request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        // The content view's first child holds the buttons: child 1 confirms and child 2 cancels,
        // so this depends on SignInActivity's view order.
        ViewGroup buttons = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) buttons.getChildAt(0);
        layout.getChildAt(confirm ? 1 : 2).performClick();
        // A cancelled screen may set no result intent, which is why the return value guards
        // against null.
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result == null ? null : result.getStringExtra("signin.token");
    }

    @Test
    public void signInSavesTheTokenThatRequestsSend() throws Exception {
        String token = signIn(true);
        assertEquals(token, preferences().getString("token", ""));
        assertEquals(main.getString(R.string.token_set), tokenState());
        // The progress view hides once a token is saved, while the cancelled case below expects it
        // to stay visible.
        assertEquals(View.GONE, main.findViewById(R.id.detailsProgress).getVisibility());
        // A new task built after sign-in reads the token during init, which shows that later
        // requests pick up the saved value.
        DeviceCommandTask task = new DeviceCommandTask();
        task.init(main, 3, new Handler(Looper.getMainLooper()));
        assertEquals(token, task.token);
    }

    @Test
    public void cancelledSignInSavesNothing() throws Exception {
        // On cancel, signIn returns null, either because no result intent came back or because it
        // lacked the signin.token extra.
        assertEquals(null, signIn(false));
        assertEquals("", preferences().getString("token", ""));
        assertEquals(main.getString(R.string.token_not_set), tokenState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.detailsProgress).getVisibility());
    }

    @Test
    public void pasteStoresTheClipboardTokenAndAnEmptyClipboardChangesNothing() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first click runs with an empty clipboard and must leave the field, the preference
        // and the label untouched.
        main.findViewById(R.id.button).performClick();
        assertEquals("", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertEquals("", preferences().getString("token", ""));
        assertEquals(main.getString(R.string.token_not_set), tokenState());

        clipboard.setPrimaryClip(ClipData.newPlainText("token", "pasted-token"));
        main.findViewById(R.id.button).performClick();
        assertEquals("pasted-token", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertEquals("pasted-token", preferences().getString("token", ""));
        assertEquals(main.getString(R.string.token_set), tokenState());
    }

    @Test
    public void resetClearsTheToken() {
        // Writing the preference directly bypasses the screen, so leaving for About and coming
        // back builds a new device fragment that reads the saved token.
        preference("token", "old-token");
        main.findViewById(R.id.tabAbout).performClick();
        main.findViewById(R.id.tabDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.token_set), tokenState());
        main.findViewById(R.id.resetToken).performClick();
        // The default x would come back if reset removed the key, so this checks that reset stores
        // an empty string instead.
        assertEquals("", preferences().getString("token", "x"));
        assertEquals(main.getString(R.string.token_not_set), tokenState());
    }
}
