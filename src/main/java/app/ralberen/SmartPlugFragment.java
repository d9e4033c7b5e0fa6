/*
 * Shows the socket and switch devices of a smart home and manages the sign-in token used to fetch
 * them. fetchDevices starts a DeviceCommandTask that reports back through messageHandler. The
 * handler reads the shared static DeviceCommandTask.lastResult and either shows mapped HTTP error
 * text or saves the JSON to the default shared preferences and fills the list through
 * DeviceAdapter. onResume rebuilds the list from that saved JSON, so the screen has data without a
 * new fetch. The token is pasted from the clipboard, cleared, or obtained through SignInClient and
 * stored under "token", and a debug-only report button mails the last raw result.
 */
package app.ralberen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.devices.DeviceAdapter;
import app.devices.DeviceItem;
import signin.SignInClient;
import signin.SignInException;
import signin.SignInOptions;
import signin.SignInRequest;
import signin.SignInResult;
import signinerrors.ApiException;
import signinerrors.NetworkException;
import app.smarthome.HomeData;
import app.smarthome.SmartHomeParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import mag.com.smart.plug.R;

public class SmartPlugFragment extends Fragment implements View.OnClickListener {
  /**
   * Static, so it survives fragment recreation: only the first onCreateView in the process starts
   * the automatic fetch, and later views rely on the JSON restored in onResume.
   */
  public static boolean autoLoadPending = true;
  DeviceAdapter deviceAdapter;
  DeviceCommandTask fetchTask;
  /**
   * Rebuilt from scratch on each parsed reply and in onResume; it holds only the DeviceItem
   * objects that were filled without an exception.
   */
  ArrayList devices = null;
  /**
   * Tracks whether the details section is expanded; only taps on the header flip it.
   */
  boolean detailsVisible = false;
  private SignInClient signInClient;
  /**
   * Last result from the sign-in flow; the next copy-token tap applies it again before starting a
   * new sign-in.
   */
  private SignInResult signInResult;
  /**
   * Empty means no error; it is reset and then set from the status code text in lastResult on each
   * 1055 reply.
   */
  String errorMessage = "";
  /**
   * Inflated view of this fragment, where the handler, the click handlers and onResume look up
   * their views; onCreateView sets it before attaching listeners or starting the first fetch.
   */
  public View rootView;

  /**
   * Receives results from DeviceCommandTask. arg1 1055 carries a finished device fetch; 1724 only
   * returns early on "not".
   */
  Handler messageHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.arg1 == 1055) {
        // A reply that arrives after the user has left the screen has no activity to show in.
        if (getActivity() == null) return false;
        // The report button is disabled by its own tap and enabled again here whenever a fetch
        // reply arrives, even one that ends in "not".
        LinearLayout reportButton = getActivity().findViewById(R.id.linearLayoutPutt);
        reportButton.setClickable(true);
        errorMessage = "";
        if (DeviceCommandTask.lastResult.equals("not")) return false;
        // Each known status code in lastResult picks a string resource; any other text leaves
        // errorMessage empty and is treated as a data reply.
        if (DeviceCommandTask.lastResult.equals("400")) {
          errorMessage = getString(R.string.smhErr400);
        }
        if (DeviceCommandTask.lastResult.equals("401")) {
          errorMessage = getString(R.string.smhErr401);
        }
        if (DeviceCommandTask.lastResult.equals("403")) {
          errorMessage = getString(R.string.smhErr403);
        }
        if (DeviceCommandTask.lastResult.equals("404")) {
          errorMessage = getString(R.string.smhErr404);
        }
        if (DeviceCommandTask.lastResult.equals("500")) {
          errorMessage = getString(R.string.smhErr500);
        }
        // On an error the previous list is left as it is and only the error text is shown.
        if (!errorMessage.equals("")) {
          rootView.findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
          ((TextView) rootView.findViewById(R.id.textViewError)).setText(errorMessage);
          return false;
        } else {
          rootView.findViewById(R.id.textViewError).setVisibility(View.GONE);
        }
        // A reply that begins with the text "status":"ok" (found at index 0) is not saved or
        // parsed; a reply where that text appears later goes on as home data.
        if (DeviceCommandTask.lastResult.indexOf("\"status\":\"ok\"") == 0) return false;

        // The raw reply is saved before parsing, so even a reply that fails to parse replaces the
        // JSON that onResume rebuilds from.
        saveJson(getActivity(), DeviceCommandTask.lastResult);
        devices = new ArrayList();
        HomeData homeData;
        // The old adapter reference is dropped here, but the list view keeps showing it if parsing
        // below returns null or throws.
        deviceAdapter = null;
        try {
          homeData = new SmartHomeParser().parseHome(DeviceCommandTask.lastResult);
          if (homeData == null) {
            return false;
          }
        } catch (Exception e) {
          return false;
        }
        for (int d = 0; d < homeData.deviceCount; d++) {
          boolean socketPresent = homeData.devices[d].type.equals("devices.types.socket");
          boolean switchPresent = homeData.devices[d].type.equals("devices.types.switch");
        }
        // it[] has one slot per device, but j advances only for sockets and switches; for example,
        // 5 devices with 2 sockets and 1 switch fill it[0..2] and leave it[3] and it[4] null.
        DeviceItem[] it = new DeviceItem[homeData.deviceCount];
        int j = 0;
        for (int i = 0; i < homeData.deviceCount; i++) {
          boolean socketPresent = homeData.devices[i].type.equals("devices.types.socket");
          // The non-short-circuit | evaluates both type comparisons, and either match keeps the
          // device.
          if (socketPresent | homeData.devices[i].type.equals("devices.types.switch"))
          {
            try {
              it[j] = new DeviceItem();
              it[j].homeName = homeData.household.name;
              // Every room is checked and the last one whose id equals the device's room wins;
              // with no match roomName keeps its default, and a failing comparison skips only that
              // room.
              for (int l = 0; l < homeData.roomCount; l++) {
                try {
                  if (homeData.devices[i].room.equals(homeData.rooms[l].id)) {
                    it[j].roomName = homeData.rooms[l].name;
                  }
                } catch (Exception ee) {
                }
              }
              it[j].id = homeData.devices[i].id;
              it[j].name = homeData.devices[i].name;
              it[j].instance = homeData.devices[i].state.instance;
              it[j].on = homeData.devices[i].state.boolValue;
              it[j].type = homeData.devices[i].type;
              // Readings are taken by position: properties[0] as volts, [2] as amps, [1] as watts.
              // With only two properties, voltage is set, the current lookup throws, and current
              // and power stay unset while the device is still listed.
              try {
                it[j].voltage = "V = " + homeData.devices[i].properties[0].valueText + " V";
                it[j].current = "A = " + homeData.devices[i].properties[2].valueText + " A";
                it[j].power = "P = " + homeData.devices[i].properties[1].valueText + " W";
              } catch (Exception e) {
              }
              devices.add(it[j]);
            } catch (Exception ee) {
            }
            // j advances even when the item threw before being added, so that half-filled slot is
            // simply left out of the list.
            j++;
          }
        }
        // Set before the adapter is built, so the adapter's static fragment reference points at
        // this instance.
        DeviceAdapter.fragment = SmartPlugFragment.this;
        deviceAdapter = new DeviceAdapter(getActivity(), devices);
        ListView listView = rootView.findViewById(R.id.fragListView);
        listView.setAdapter(deviceAdapter);
      } else if (msg.arg1 == 1724) {
        if (DeviceCommandTask.lastResult.equals("not")) return false;
      }
      // Returning true tells the Handler the message was consumed; the false returns let the
      // Handler's own handleMessage run, which does nothing for a plain Handler.
      return true;
    }
  });

  /**
   * Non-cancelable progress dialog shown while silent sign-in runs; dismissWaitDialog finds it
   * again by its fixed tag.
   */
  public static class WaitDialogFragment extends DialogFragment {
    static String tag() {
      return TAG;
    }

    private static final String TAG = "wait_dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setMessage("Waiting");
      dialog.setCancelable(false);

      return dialog;
    }
  }

  @Override
  public void onClick(View v) {
    // Ids are tested in separate ifs rather than else-if, but a view has one id, so at most one
    // branch runs.
    int id = v.getId();
    // Tapping Load fetches with command 3, the same command the automatic load uses.
    if (id == R.id.linearLayout)           //Load
    {
      fetchDevices(getActivity(), 3);
    }
    if (id == R.id.button)
    {
      // Paste from clipboard
        EditText tokenField = rootView.findViewById(R.id.editText);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // getText may be null when the clipboard holds no text, and the field and the stored
        // token are then left unchanged.
        CharSequence clipText = clipboard.getText();
        if (clipText != null) {
          tokenField.setText(clipText.toString());
          saveToken(getActivity(), tokenField.getText().toString());
          ((TextView) rootView.findViewById(R.id.tokenState)).setText(R.string.token_set);
        }
    }
    if (id == R.id.linearLayoutPutt) {
      // The button is disabled at once so repeated taps do not open several choosers; the next
      // 1055 reply in messageHandler makes it clickable again, even when starting the chooser
      // throws.
      LinearLayout reportButton = getActivity().findViewById(R.id.linearLayoutPutt);
      reportButton.setClickable(false);
      try {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@smartplug.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "\"Report Smart Plug charging 1.8\"");
        // The mail body is the raw lastResult text of the last fetch.
        emailIntent.putExtra(Intent.EXTRA_TEXT, DeviceCommandTask.lastResult);
        emailIntent.setType("message/rfc822");
        Intent chooser = Intent.createChooser(emailIntent, "Send email...");
        startActivity(chooser);
      } catch (Exception e) {
      }
    }
    if (id == R.id.linearLayoutPutg)
    {
    }
    if (id == R.id.buttonCopyToken) {
      // A fresh client with default options is created on each tap, and onActivityResult reads the
      // sign-in result through this field.
      signInClient = new SignInClient(getActivity(), new SignInOptions.Builder(getActivity()).withDefaults().build());
      // A result kept from an earlier sign-in is applied again first, which saves its token again
      // before the new flow starts.
      if (signInResult != null) {
        handleSignInResult(signInResult);
      }
      // Silent sign-in runs on a background thread under the wait dialog while the interactive
      // sign-in screen is launched below, so the two run at the same time.
      startSignIn();
      SignInRequest.SignInRequestBuilder builder = new SignInRequest.SignInRequestBuilder();

      // The random id is drawn from [5476764, 878667887), because nextLong excludes the upper
      // bound.
      long requestId = ThreadLocalRandom.current().nextLong(5476764L, 878667887L);
      builder.setRequestId(requestId);
      builder.setNonce("  ");
      builder.setForceReauth(false);
      SignInRequest request = builder.build();
      Intent intent = signInClient.getSignInIntent(request);
      // Request code 1 is the one onActivityResult handles; other codes go to the superclass.
      startActivityForResult(intent, 1);
    }
    if (id == R.id.resetToken) {
      // An empty token counts as none: onCreateView shows the set state only for a non-empty
      // stored token.
      saveToken(getActivity(), "");
      ((TextView) rootView.findViewById(R.id.tokenState)).setText(R.string.token_not_set);
    }
    if (id == R.id.header) {
      // Both branches flip detailsVisible and set the detailsProgress visibility and arrow image
      // to match the new state.
      if (detailsVisible) {
        detailsVisible = !detailsVisible;
        rootView.findViewById(R.id.detailsProgress).setVisibility(View.GONE);
        ((ImageView) rootView.findViewById(R.id.arrowDetails)).setImageResource(R.drawable.arrow_right_blue);
      } else {
        detailsVisible = !detailsVisible;
        rootView.findViewById(R.id.detailsProgress).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.arrowDetails)).setImageResource(R.drawable.arrow_right_lt_blue);
      }
    }
  }

  /**
   * Shows the wait dialog, then runs silentSignIn off the main thread; success and both declared
   * exceptions dismiss the dialog back on the UI thread, where view and fragment changes belong.
   */
  private void startSignIn() {
    SmartPlugFragment.WaitDialogFragment dialog = new SmartPlugFragment.WaitDialogFragment();
    dialog.setCancelable(false);
    dialog.show(getFragmentManager(), SmartPlugFragment.WaitDialogFragment.tag());
    new Thread(() -> {
      try {
        signInClient.silentSignIn();
        getActivity().runOnUiThread(() -> dismissWaitDialog());
      } catch (NetworkException e) {
        getActivity().runOnUiThread(() -> dismissWaitDialog());
      } catch (ApiException e) {
        getActivity().runOnUiThread(() -> dismissWaitDialog());
      }
    }).start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only request code 1, used by the copy-token sign-in, is handled here.
    if (requestCode != 1) {
      super.onActivityResult(requestCode, resultCode, intent);
      return;
    }
  try{
    // A SignInException or a null result leaves the stored token and the screen unchanged.
    SignInResult result = signInClient.getSignInResult(resultCode, intent);
    if (result != null) {
      handleSignInResult(result);
    }}
  catch (SignInException e){}

  }

  /**
   * Caches the result for the next copy-token tap, stores its token, marks the token as set, hides
   * any error and collapses the details section.
   */
  private void handleSignInResult(SignInResult result) {
    signInResult = result;

    saveToken(getActivity(), signInResult.getToken());
    TextView view = rootView.findViewById(R.id.tokenState);
    view.setText(R.string.token_set);
    rootView.findViewById(R.id.textViewError).setVisibility(View.GONE);
    rootView.findViewById(R.id.detailsProgress).setVisibility(View.GONE);
    ((ImageView) rootView.findViewById(R.id.arrowDetails)).setImageResource(R.drawable.arrow_right_blue);

  }

  /**
   * Stores the raw response under "load_json".
   */
  protected void saveJson(Context context, String json) {
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor ed = sPref.edit();
    ed.putString("load_json", json);
    // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
    // once, so a following onResume reads it.
    ed.apply();
  }

  /**
   * Writes the token under "token" in the same default preferences; an empty string marks it
   * cleared.
   */
  protected void saveToken(Context context, String token) {
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor ed = sPref.edit();
    ed.putString("token", token);
    ed.apply();
  }

  /**
   * Returns "" when no token was ever saved, the same value resetToken stores.
   */
  private String loadToken(Context context) {
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sPref.getString("token", "");
  }

  /**
   * Returns "" when nothing was saved, which makes onResume stop before parsing.
   */
  private String loadSavedJson(Context context) {
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sPref.getString("load_json", "");
  }

  /**
   * Shows the report button only when the switchDebug preference is true and returns the "mytheme"
   * value (0 if unset), which its only caller ignores. It reads rootView, so it must run after
   * inflation.
   */
  private int applyDebugAndGetTheme(Context context) {
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
    boolean switchDebug = sPref.getBoolean("switchDebug", false);
    LinearLayout reportButton = rootView.findViewById(R.id.linearLayoutPutt);
    if (switchDebug) reportButton.setVisibility(View.VISIBLE);
    else reportButton.setVisibility(View.GONE);
    return sPref.getInt("mytheme", 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    rootView = inflater.inflate(R.layout.fragment_main, container, false);
    // Failures in the preference or view lookup are only logged, so the screen still builds.
    try {
      applyDebugAndGetTheme(getActivity());
    } catch (Exception e) {
      e.printStackTrace();
    }

    rootView.findViewById(R.id.linearLayout).setOnClickListener(this);
    rootView.findViewById(R.id.buttonCopyToken).setOnClickListener(this);
    rootView.findViewById(R.id.resetToken).setOnClickListener(this);
    rootView.findViewById(R.id.button).setOnClickListener(this);
    rootView.findViewById(R.id.header).setOnClickListener(this);
    // The token label switches to the set text only when a non-empty token is stored; otherwise it
    // keeps the layout's text.
    TextView tokenState = rootView.findViewById(R.id.tokenState);
    String token = loadToken(getActivity());
    if (!token.equals("")) tokenState.setText(R.string.token_set);
    rootView.findViewById(R.id.linearLayoutPutt).setOnClickListener(this);
    if (autoLoadPending) {
      fetchDevices(getActivity(), 3);
      autoLoadPending = false;
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The activity's controlChips view is made visible each time this fragment resumes.
    getActivity().findViewById(R.id.controlChips).setVisibility(View.VISIBLE);
    String json;
    HomeData home;
    try {
      json = loadSavedJson(getActivity());
      if (json.equals("")) return;
      home = new SmartHomeParser().parseHome(json);
      if (home == null) {
        return;
      }
    } catch (Exception e) {
      return;
    }

    // Unlike the reply path, this rebuild copies no voltage, current or power, and an exception in
    // the room loop drops the whole device.
    devices = new ArrayList();
    deviceAdapter = null;
    // With zero devices the method returns before touching the list view, so it keeps its previous
    // adapter.
    if (home.deviceCount == 0) return;

    for (int d = 0; d < home.deviceCount; d++) {
      boolean socketPresent = home.devices[d].type.equals("devices.types.socket");
      boolean switchPresent = home.devices[d].type.equals("devices.types.switch");
    }

    // Same slot counting as in messageHandler: j advances only for sockets and switches.
    DeviceItem[] it = new DeviceItem[home.deviceCount];
    int j = 0;
    for (int d = 0; d < home.deviceCount; d++) {
      boolean socketPresent = home.devices[d].type.equals("devices.types.socket");
      if (socketPresent | home.devices[d].type.equals("devices.types.switch"))
      {
        try {
          it[j] = new DeviceItem();
          it[j].homeName = home.household.name;
          for (int l = 0; l < home.roomCount; l++) {
            if (home.devices[d].room.equals(home.rooms[l].id)) {
              it[j].roomName = home.rooms[l].name;
            }
          }
          it[j].id = home.devices[d].id;
          it[j].name = home.devices[d].name;
          it[j].instance = home.devices[d].state.instance;
          it[j].on = home.devices[d].state.boolValue;
          it[j].type = home.devices[d].type;
          devices.add(it[j]);

        } catch (Exception e1) {
        }
        j++;
      }
    }


    DeviceAdapter.fragment = SmartPlugFragment.this;
    deviceAdapter = new DeviceAdapter(getActivity(), devices);
    ListView listView = rootView.findViewById(R.id.fragListView);
    listView.setAdapter(null);
    listView.setAdapter(deviceAdapter);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Nothing is dismissed when no dialog with the wait tag is present, for example when it was
   * already dismissed.
   */
  private void dismissWaitDialog() {
    DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(SmartPlugFragment.WaitDialogFragment.tag());
    if (dialog != null) {
      dialog.dismiss();
    }
  }


  /**
   * Each call creates a new task with the given command and this fragment's handler, and the
   * previous task in fetchTask is replaced without being cancelled here. The empty URL array
   * passes no URLs to execute.
   */
  public void fetchDevices(Context context, int command) {
    fetchTask = new DeviceCommandTask();
    fetchTask.init(context, command, messageHandler);
    fetchTask.execute(new URL[0]);
  }
}
