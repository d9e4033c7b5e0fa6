/*
 * Shows one smart home plug or switch and a battery-charging control on a single Fragment screen.
 * Device data comes back from a DeviceCommandTask started by fetchStatus. myHandler reads the
 * static DeviceCommandTask.lastResult and either shows an error text for a status code or parses
 * the JSON with SmartHomeParser, then fills the views and saves them to default SharedPreferences,
 * which restoreViews later paints back without a new request. The battery part shows a stored
 * level and temperature and keeps two NumberPicker limits under maxBatOff and maxCOff. Its switch
 * saves start_on_off, restarts or stops BatService and enqueues a TimerWorker tagged
 * battery_service. onCreateView must run first, since the other methods read rootView, and the
 * picker fields are set only in onStart.
 */
package app.ralberen;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.smarthome.DeviceInfo;
import app.smarthome.SmartHomeParser;

import mag.com.smart.plug.BatService;
import mag.com.smart.plug.MainActivity;
import mag.com.smart.plug.R;
import mag.com.smart.plug.SmartWidgetBat;
import mag.com.smart.plug.ui.TimerWorker;

/**
 * Lifecycle order matters here: onCreateView builds rootView and attaches the plug switch
 * listener, onStart configures the pickers and the battery switch, onResume refreshes the level
 * text, and onPause stores the picker values. Static fields here and in MainActivity and
 * BatService carry state beyond one instance.
 */
public class PlugFragment extends Fragment {

    /**
     * expanded is true while the pickers panel is open. plugOn holds the on/off state from the
     * last parsed device.
     */
    boolean expanded, plugOn;

    /**
     * Index 0 serves level 0 (and 1 to 9 through integer division), indexes 1 to 10 the tens from
     * 10% to 100%, and index 11 the empty picture used above 100.
     */
    public static final int[] batteryIcons = {R.drawable.baticon, R.drawable.baticon10,
            R.drawable.baticon20, R.drawable.baticon30,
            R.drawable.baticon40, R.drawable.baticon50,
            R.drawable.baticon60, R.drawable.baticon70,
            R.drawable.baticon80, R.drawable.baticon90,
            R.drawable.baticon100, R.drawable.empty_battery};

    public View rootView;
    public ImageView levelIcon;
    public TextView tempText;

    /**
     * Colour channels written by sampleColor and read right after by updateBattery to tint the
     * level icon.
     */
    private int red, green, blue;
    NumberPicker batteryPicker, tempPicker;

    /**
     * Shows the battery limit with a percent sign, e.g. 85 as "85%".
     */
    NumberPicker.Formatter levelFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int i) {
            return ("" + i + "%");
        }
    };

    /**
     * Shows the temperature limit in degrees Celsius, e.g. 44 as "44°C".
     */
    NumberPicker.Formatter temperatureFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int i) {
            return ("" + i + "\u00B0C");
        }
    };

    /**
     * The most recent command task. Each fetchStatus call replaces it without stopping the
     * previous one.
     */
    DeviceCommandTask load;
    /**
     * Empty means the last result was not one of the status codes handled in myHandler.
     */
    String errorText="";
    private String deviceHome, deviceRoom, voltText, amperText, powerText;

    /**
     * Static, so it outlives the view. restoreViews overwrites it from the saved "online" value,
     * and myHandler from the parsed device. The plug switch listener refuses commands while it
     * equals "offline".
     */
    public static String plugStatus = "offline";
    /**
     * Written only by myHandler. restoreViews picks the icon from it, so while it is still empty
     * neither icon branch runs there.
     */
    public static String deviceType = "";

    /**
     * Reset to null at the start of every handled result and set again only by a successful parse.
     * The plug switch listener skips its icon update while it is null.
     */
    DeviceInfo devicePlug = null;

    /**
     * Only messages with arg1 1282 are handled. The data is read from the static lastResult, not
     * from the message. Any exception inside, including a null result or a failed parse, is
     * swallowed, and the remaining view updates are skipped.
     */
    Handler myHandler = new Handler(msg -> {
        if (msg.arg1 == 1282) {
            devicePlug = null;
            try {
                String jsondata = DeviceCommandTask.lastResult;

                errorText = "";
                // A "not" result leaves the screen as it was. errorText has already been cleared,
                // but infoText keeps its current visibility.
                if (jsondata.equals("not")) {
                    return false;
                }

                // Status code results map to a message and stop before parsing. For example, "401"
                // puts the not_authorized text into infoText and returns false.
                if (DeviceCommandTask.lastResult.equals("400")) errorText = getString(R.string.bad_request);
                if (DeviceCommandTask.lastResult.equals("401")) errorText = getString(R.string.not_authorized);
                if (DeviceCommandTask.lastResult.equals("403")) errorText = getString(R.string.device_error);
                if (DeviceCommandTask.lastResult.equals("404")) errorText = getString(R.string.resource_error);
                if (DeviceCommandTask.lastResult.equals("500")) errorText = getString(R.string.server_error);

                if (!errorText.equals("")) {
                    rootView.findViewById(R.id.infoText).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.infoText)).setText(errorText);
                    return false;
                }
                // Reached only when the result is not one of those codes, so a previous error
                // message is hidden.
                rootView.findViewById(R.id.infoText).setVisibility(View.GONE);

                // indexOf(...) == 0 holds only when the text begins with that exact key and value.
                // A reply where it appears later is passed on to the parser.
                if (DeviceCommandTask.lastResult.indexOf("\"status\":\"ok\"")==0) {
                    return false;
                }

                //Here is data parsing
                SmartHomeParser parser = new SmartHomeParser();
                String name;
                // A parse failure here jumps to the outer catch, leaving every view from the
                // previous result unchanged.
                devicePlug = parser.parseDevice(jsondata);

                name = devicePlug.name;
                plugStatus = devicePlug.state;
                deviceType = devicePlug.type;
                // The first capability is read as the on/off state. An empty capabilities array
                // throws to the outer catch before any view is touched.
                plugOn = devicePlug.capabilities[0].state.boolValue;

                //set home
                ((TextView) rootView.findViewById(R.id.txtHome)).setText(deviceHome);
                //set room
                ((TextView) rootView.findViewById(R.id.txtRoom)).setText(deviceRoom);
                //show device name
                ((TextView) rootView.findViewById(R.id.txtDevice)).setText(name);
                //show device status online
                ((TextView) rootView.findViewById(R.id.txtOnline)).setText(plugStatus);
                //show on_off button text
                ((Switch) rootView.findViewById(R.id.swPlug)).setText(plugOn ? getString(R.string.smart_plug_on) : getString(R.string.smart_plug_off));
                //set on_off button position
                ((Switch) rootView.findViewById(R.id.swPlug)).setChecked(plugOn);

                //set plug icon
                ImageView plugIcon = rootView.findViewById(R.id.icSmartPlug);
                // Only socket and switch types change the icon, the colour and the enabled state.
                // Any other type leaves them as they were.
                if (devicePlug.type.equals("devices.types.socket")) {
                    if (plugStatus.equals("offline")) {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555);
                        plugIcon.setImageResource(R.drawable.ic_smartplug);
                        rootView.findViewById(R.id.swPlug).setEnabled(false);
                    } else {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF);
                        rootView.findViewById(R.id.swPlug).setEnabled(true);
                        if (plugOn) plugIcon.setImageResource(R.drawable.ic_smartplug_r);
                        else plugIcon.setImageResource(R.drawable.ic_smartplug);
                    }
                }
                if (devicePlug.type.equals("devices.types.switch")) {
                    if (plugStatus.equals("offline")) {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555);
                        plugIcon.setImageResource(R.drawable.ic_switch);
                        rootView.findViewById(R.id.swPlug).setEnabled(false);
                    } else {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF);
                        rootView.findViewById(R.id.swPlug).setEnabled(true);
                        if (plugOn) plugIcon.setImageResource(R.drawable.ic_switch_r);
                        else plugIcon.setImageResource(R.drawable.ic_switch);
                    }
                }
                //set voltage
                try {
                    // Properties are read by position: 0 as volts, 2 as amps and 1 as watts. If
                    // any index is missing, all three texts are cleared. For example, with two
                    // properties the amp read throws, so voltText, already set, is emptied as
                    // well.
                    voltText = "V = " + devicePlug.properties[0].nameState.value + " V";
                    //set amper
                    amperText = "A = " + devicePlug.properties[2].nameState.value + " A";
                    //set power
                    powerText = "P = " + devicePlug.properties[1].nameState.value + " W";
                } catch (Exception ignored) {
                    voltText = "";
                    amperText = "";
                    powerText = "";
                }
                //show voltage
                ((TextView) rootView.findViewById(R.id.tv_vdc)).setText(voltText);
                //show power
                ((TextView) rootView.findViewById(R.id.tv_pow)).setText(powerText);
                //show amper
                ((TextView) rootView.findViewById(R.id.tv_amp)).setText(amperText);
                //save
                saveDeviceState(rootView.getContext(), name, plugStatus, plugOn);


            }catch (Exception ignored) {}
        }
        return true;
    });

    /**
     * Picks the icon by tens: 57 gives 57 / 10 = 5, which is baticon50; 100 gives index 10; 9
     * gives index 0, like level 0. Any level above 100 takes the last entry.
     */
    public static int getIconForLevel(int level) {
        int icon = 0;
        if (level == 0) icon = batteryIcons[0];
        else if (level > 100) icon = batteryIcons[11];
        else icon = batteryIcons[level / 10];

        if (level < 0) icon = R.drawable.empty_battery; //no battery
        return icon;
    }

    /**
     * Schedules one TimerWorker run after MainActivity.refreshDelay seconds. The battery_service
     * tag is what getWorkState looks up. A failure, such as the fragment not being attached, is
     * only printed.
     */
    private void enqueueTimerWork() {
        try {
            OneTimeWorkRequest timerRequest = new OneTimeWorkRequest.Builder(TimerWorker.class)
                    .setInitialDelay(MainActivity.refreshDelay, TimeUnit.SECONDS)
                    .addTag("battery_service")
                    .build();
            WorkManager.getInstance(getActivity()).enqueue(timerRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Enqueues a new timer only if the first tagged work is neither waiting nor running, so
     * repeated presses do not stack timers. getWorkState is called twice, and each call blocks on
     * a WorkManager query.
     */
    private void startWorkIfIdle(long delayMins) {
        //start timer if work is not ENQUEUED && work is not RUNNING
        if (getWorkState() != WorkInfo.State.ENQUEUED && getWorkState() != WorkInfo.State.RUNNING) {

            enqueueTimerWork();
            Log.wtf("tyuio", ": Work started");

        } else {
            Log.wtf("tyuio", ": Work already working");
        }
    }

    /**
     * level is a percentage and temperature is in tenths of a degree. Any exception ends the
     * update silently, which also covers a view that has not been inflated yet.
     */
    private void updateBattery(Context context, int level, int temperature) {
        int degrees, tenths, row;

        try {
            // temperature is in tenths of a degree, e.g. 287 gives degrees = 28 and tenths = 7,
            // shown as "28.7°C"; -15 shows "-1.5°C" and -5 "-0.5°C".
            degrees = temperature / 10;
            tenths = Math.abs(temperature % 10);

            tempText.setText((temperature < 0 && degrees == 0 ? "-" : "") + degrees + "." + tenths + "\u00B0C");
            // The sample row is twice the whole degrees, e.g. 28°C reads row 56 of the temperature
            // bitmap; below 0°C it reads the first row. If the row is past the bitmap, getPixel
            // throws and the catch skips the rest of the update.
            row = Math.max(0, degrees * 2);
            sampleColor(context, row);
            // Alpha 180 of 255 makes the tint partly see-through over the level icon.
            levelIcon.setColorFilter(Color.argb(180, red, green, blue));
            ((ImageView) rootView.findViewById(R.id.notific_battery)).setImageResource(getIconForLevel(level));
            ((TextView) rootView.findViewById(R.id.levelText)).setText(level + " %");
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the temperature drawable into a throwaway ImageView and reads column 0 at the given
     * row. The cast assumes a BitmapDrawable; any other drawable throws to the caller's catch, and
     * the colour fields keep their old values.
     */
    private void sampleColor(Context context, int row) {
        ImageView sample = new ImageView(context);
        sample.setImageResource(R.drawable.temperature);
        int color = ((BitmapDrawable) sample.getDrawable()).getBitmap().getPixel(0, row);
        red = Color.red(color);
        blue = Color.blue(color);
        green = Color.green(color);
    }

    /**
     * Returns the state of the first WorkInfo under the tag. If there is none, or the blocking get
     * fails or is interrupted, it returns CANCELLED, which makes startWorkIfIdle enqueue new work.
     */
    private WorkInfo.State getWorkState() {
        WorkInfo.State state;
        try {

            state = WorkManager.getInstance(getActivity()).getWorkInfosByTag("battery_service").get().size() > 0 ?
                    WorkManager.getInstance(getActivity()).getWorkInfosByTag("battery_service").get().get(0).getState()
                    : WorkInfo.State.CANCELLED;

            return state;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return WorkInfo.State.CANCELLED;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return WorkInfo.State.CANCELLED;
        }
    }

    /**
     * Matches by class name in the running-service list. getRunningServices is deprecated, and on
     * recent Android versions it lists only the caller's own services.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BatService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without saved values it shows 50 % and 220 tenths, which updateBattery renders as "22.0°C".
     */
    private void loadBatteryPrefs(Context context) {
        SharedPreferences sp;
        int bat, temper;
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(context);

            bat = sp.getInt("levelBT", 50);
            temper = sp.getInt("bat_temper", 220);

            updateBattery(context, bat, temper);
        } catch (Exception ignored) {
        }
    }

    /**
     * Defaults to false, so the battery container stays hidden until batconnect has been stored as
     * true.
     */
    private boolean isBatteryConnected(Context context) {
        SharedPreferences sp;
        boolean connect;
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            connect = sp.getBoolean("batconnect", false);
            return connect;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Besides returning the id, it fills deviceHome and deviceRoom, which myHandler shows.
     * onCreateView calls it only for those fields.
     */
    private String loadDeviceInfo(Context context) {
        SharedPreferences sp;
        String id;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        id = sp.getString("device_id", "");
        deviceHome = sp.getString("device_home", "");
        deviceRoom = sp.getString("device_room", "");
        return id;
    }


    /**
     * The defaults are 98% and 44°C. With wrapping off, NumberPicker.setValue clamps to the
     * picker's range, so onStart sets the ranges first. The info line is built from the stored
     * numbers, not from the clamped picker values. Before onStart the picker fields are null, and
     * the catch skips the info text too.
     */
    private void restorePickers(Context context) {
        SharedPreferences sp;
        String info;
        int maxLevel, maxTemperature;

        try {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            maxLevel = sp.getInt("maxBatOff", 98);
            batteryPicker.setValue(maxLevel);
            maxTemperature = sp.getInt("maxCOff", 44);
            tempPicker.setValue(maxTemperature);
            info = "     \u26FD " + maxLevel + "%            \u2600" + maxTemperature + "\u00B0C";
            ((TextView) rootView.findViewById(R.id.chargeInfo)).setText(info);
        } catch (Exception ignored) {

        }
    }

    /**
     * Read in onStart to decide whether BatService should be started or stopped. saveStartOnState
     * writes the same key.
     */
    private boolean isStartOnEnabled(Context context) {
        SharedPreferences sp;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("start_on_off", false);

    }

    //run the hidden changeValueByOne method only before the first layout, where its one-step
    //scroll has no height and the value stays; on a laid-out picker the scroll would land after
    //restorePickers and add one to the saved value.
    private void selectNextValue(NumberPicker picker) {
        if (picker.getHeight() > 0) return;
        try {
            // getDeclaredMethod searches only the runtime class itself, so on a NumberPicker
            // subclass, or where access is refused, the catch leaves the picker unchanged.
            Method changeValue = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            changeValue.setAccessible(true);
            // true asks for a step up rather than down.
            changeValue.invoke(picker, true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds rootView and attaches the plug switch listener before restoreViews runs, so the
     * setChecked calls in restoreViews reach that listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        isCharging(getActivity());

        rootView = inflater.inflate(R.layout.activity_details, container, false);

        tempText = rootView.findViewById(R.id.temperText);

        levelIcon = rootView.findViewById(R.id.notific_battery_level);

        // Each new view starts with the pickers panel hidden, so the flag is reset to match.
        expanded = false;

        //set visibility for Battery layout
        if (isBatteryConnected(getActivity()))rootView.findViewById(R.id.batteryCont).setVisibility(View.VISIBLE);
        else rootView.findViewById(R.id.batteryCont).setVisibility(View.GONE);

        //set visibility layout for pickers
        rootView.findViewById(R.id.pickersLay).setVisibility(View.GONE);

        //set visibility arrow for Battery
        ((ImageView) rootView.findViewById(R.id.spinnerImage)).setImageResource(R.drawable.ic_spinner_down);

        //run click to show/hide layout with pickers
        LinearLayout batteryLayout = rootView.findViewById(R.id.batLayout);
        // Toggles the pickers panel. On collapse, the picker values are saved before
        // restorePickers reads them back, so the info line shows the new limits. In the reverse
        // order, the old stored values would overwrite the pickers.
        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expanded) {
                    expanded = !expanded;
                    rootView.findViewById(R.id.pickersLay).setVisibility(View.GONE);
                    ((ImageView) rootView.findViewById(R.id.spinnerImage)).setImageResource(R.drawable.ic_spinner_down);

                    //save selected pickers value
                    savePickerValues(getActivity());
                    //restore picker values
                    restorePickers(getActivity());
                    //show info
                    rootView.findViewById(R.id.chargeInfo).setVisibility(View.VISIBLE);

                } else {
                    // On expand, the stored limits are loaded into the pickers before the panel is
                    // shown.
                    expanded = !expanded;
                    //restore selected pickers value
                    restorePickers(getActivity());
                    rootView.findViewById(R.id.pickersLay).setVisibility(View.VISIBLE);
                    //hide info
                    rootView.findViewById(R.id.chargeInfo).setVisibility(View.GONE);
                    ((ImageView) rootView.findViewById(R.id.spinnerImage)).setImageResource(R.drawable.ic_spinner_up);

                }
            }
        });

        ((Switch) rootView.findViewById(R.id.swPlug)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Forcing the switch off calls this listener again with b false. That call returns
                // here too, so no command is sent while the plug is offline.
                if (plugStatus.equals("offline")) {
                    ((Switch) rootView.findViewById(R.id.swPlug)).setChecked(false);
                    Toast.makeText(getActivity(), "Plug OFFLINE", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Set before the pressed check, so programmatic changes from myHandler and
                // restoreViews raise it as well.
                SmartPlugFragment.autoLoadPending = true;

                //set on or off text
                compoundButton.setText(getString(b ? R.string.smart_plug_on : R.string.smart_plug_off));

                // setChecked calls from myHandler and restoreViews also land here. They update the
                // text only, and a command goes out only for a touch by the user.
                if (!compoundButton.isPressed()) return;

                BatService.dischargeEnabled = true;
                BatService.chargeEnabled = true;

                // Command 1 is sent for off and 2 for on. The reply comes back through myHandler
                // and redraws the screen.
                if (!b) fetchStatus(getActivity(), 1); // off
                else fetchStatus(getActivity(), 2); // on

                //switch icon

                ImageView plugIcon = rootView.findViewById(R.id.icSmartPlug);
                // The icon follows the requested state right away, before the reply arrives. While
                // no device has been parsed, the icon is left alone.
                if (devicePlug != null && devicePlug.type.equals("devices.types.socket")) {
                    if (plugStatus.equals("offline")) {
                        plugIcon.setImageResource(R.drawable.ic_smartplug);
                        rootView.findViewById(R.id.swPlug).setEnabled(false);
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555); //red
                    } else {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF); //normal
                        rootView.findViewById(R.id.swPlug).setEnabled(true);
                        if (b)
                            plugIcon.setImageResource(R.drawable.ic_smartplug_r); //red on
                        else plugIcon.setImageResource(R.drawable.ic_smartplug);
                    }
                }
                if (devicePlug != null && devicePlug.type.equals("devices.types.switch")) {
                    if (plugStatus.equals("offline")) {
                        plugIcon.setImageResource(R.drawable.ic_switch);
                        rootView.findViewById(R.id.swPlug).setEnabled(false);
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555); //red
                    } else {
                        ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF); //normal
                        rootView.findViewById(R.id.swPlug).setEnabled(true);
                        if (b) plugIcon.setImageResource(R.drawable.ic_switch_r); //red on
                        else plugIcon.setImageResource(R.drawable.ic_switch);
                    }
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // The same key is written by saveDeviceState and read by restoreViews to place the
                // switch.
                editor.putBoolean("state_on_off", b);
                editor.apply();

                System.gc();

            }
        });

        loadDeviceInfo(getActivity());
        // The pending click is consumed once: the flag is cleared before command 4 is sent.
        if (MainActivity.clickPending) {

            MainActivity.clickPending = false;
            fetchStatus(getActivity(), 4);
        }
        // plugStatus comes from preferences here. If it is "offline" and setChecked changes the
        // switch to on, the plug listener flips it back off and shows the offline toast.
        restoreViews(getActivity());

        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores the current limits. Before onStart has set the pickers, the write fails inside
     * savePickerValues and nothing is stored.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePickerValues(getActivity());
    }

    /**
     * Refreshes only the level text. A capacity of 0 falls back to the sticky
     * ACTION_BATTERY_CHANGED broadcast, which registerReceiver with a null receiver returns
     * without registering anything. Without a level extra, the text shows -1 %.
     */
    @Override
    public void onResume() {
        super.onResume();

        int level = ((BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (level == 0) {

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            Intent batteryIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 this overload takes an export flag for the receiver.
                batteryIntent = getActivity().registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryIntent = getActivity().registerReceiver(null, intentFilter);
            }

            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }

        ((TextView) rootView.findViewById(R.id.levelText)).setText(level + " %");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stops when the fragment is not attached, since every later step needs the activity as
        // context.
        if (getActivity() == null) return;

        boolean startOnEnable;
        Context context;
        Switch individualSwitch;

        context = getActivity();

        loadBatteryPrefs(context); //load prefs to update icon and temperature

        batteryPicker = rootView.findViewById(R.id.batteryPicker);
        batteryPicker.setFormatter(levelFormatter);
        // The maximum is set before the minimum, giving a range of 60 to 100.
        batteryPicker.setMaxValue(100);
        batteryPicker.setMinValue(60);
        // Blocking descendant focus keeps the picker's inner text field from taking focus.
        batteryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, the wheel stops at its ends instead of jumping from the maximum to
        // the minimum.
        batteryPicker.setWrapSelectorWheel(false);
        selectNextValue(batteryPicker);

        tempPicker = rootView.findViewById(R.id.tempPicker);
        tempPicker.setFormatter(temperatureFormatter);
        tempPicker.setMaxValue(50);
        tempPicker.setMinValue(30);
        tempPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        tempPicker.setWrapSelectorWheel(false);
        selectNextValue(tempPicker);

        // Runs after the ranges are set and after selectNextValue, so the saved values replace any
        // step it made and are clamped to the new ranges.
        restorePickers(getActivity());

        startOnEnable = isStartOnEnabled(getActivity());
        MainActivity.batServiceRunning = isServiceRunning(getActivity());

        // Starts BatService when start_on_off asks for it and it is not running. A foreground
        // start is used from Android O. The finally block re-checks the real state, even after a
        // failed start.
        if (startOnEnable & !MainActivity.batServiceRunning) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BatService.class));
                } else {
                    context.startService(new Intent(context, BatService.class));
                }

            } catch (Exception ignored) {
            } finally {
                MainActivity.batServiceRunning = isServiceRunning(getActivity());
            }
        }
        // The opposite case stops a service that runs while start_on_off is off, then re-checks
        // the real state.
        if (!startOnEnable & MainActivity.batServiceRunning) {
            try {
                context.stopService(new Intent(context, BatService.class));
            } catch (Exception ignored) {
            } finally {
                MainActivity.batServiceRunning = isServiceRunning(getActivity());
            }
        }

        individualSwitch = rootView.findViewById(R.id.swControl);

//restore state
        // The listener of an earlier start is taken off first, so the restoring setChecked calls
        // below do not reach it and the saved setting stays as it is.
        individualSwitch.setOnCheckedChangeListener(null);
        // The widget and the battery switch mirror the real service state found above.
        if (MainActivity.batServiceRunning) {
            BatService.serviceRunning = true;
            SmartWidgetBat.updateWidgets(getActivity());
            try {
                individualSwitch.setChecked(true);
                individualSwitch.setText(getActivity().getResources().getString(R.string.smart_plug_on));
                rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.batperText)).setText(R.string.press_switch);
            } catch (Exception e) {
            }
        } else {
            BatService.serviceRunning = false;
            SmartWidgetBat.updateWidgets(getActivity());
            try {
                individualSwitch.setChecked(false);
                individualSwitch.setText(getActivity().getResources().getString(R.string.smart_plug_off));
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.batperText)).setText("");
            } catch (Exception e1) {
            }
        }



        // saveStartOnState runs for every change before the pressed check. This listener is
        // attached only after the restore, so the restoring calls above do not save anything.
        individualSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Context context = getActivity();
                saveStartOnState(context, b);

                try {
                    compoundButton.setText(b ? getActivity().getResources().getString(R.string.smart_plug_on)
                            : getActivity().getResources().getString(R.string.smart_plug_off));
                } catch (Exception ignored) {
                }
                if (b) {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.batperText)).setText(R.string.press_switch);
                } else {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.batperText)).setText("");
                }
                if (!compoundButton.isPressed()) return; // <-- make sure the change is intentional

                if (b) {
                    // The limits are stored before the service is started, so the stored values
                    // match the pickers at that moment.
                    savePickerValues(context);
                    //check if isn't already working
                    startWorkIfIdle(MainActivity.refreshDelay);

                    boolean stopResult = true;
                    //repeat stop service while not all services stopped
                    while (stopResult) {
                        stopResult = context.stopService(new Intent(context, BatService.class));
                        MainActivity.batServiceRunning = false;
                        BatService.serviceRunning = false;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, BatService.class));
                    } else {
                        context.startService(new Intent(context, BatService.class));
                    }
                    // The flag is set without re-checking the service, unlike the start in
                    // onStart.
                    MainActivity.batServiceRunning = true;

                    //turn off Battery service
                } else {
                    // cancelAllWork cancels all of this app's WorkManager work, not only the
                    // battery_service timer.
                    WorkManager.getInstance(getActivity()).cancelAllWork();
                    boolean stopResult = true;
                    //repeat stop service while not all services stopped
                    while (stopResult) {
                        stopResult = context.stopService(new Intent(context, BatService.class));
                    }
                    MainActivity.batServiceRunning = false;
                    BatService.serviceRunning = false;
                }
                // Widgets are refreshed after either branch so they show the new state.
                SmartWidgetBat.updateWidgets(getActivity());

            }
        });

        //state for widget
        BatService.serviceRunning = MainActivity.batServiceRunning;
        // Widgets are refreshed once more after the battery switch has been restored.
        SmartWidgetBat.updateWidgets(getActivity());
    }

    //restore screen from saved prefs
    public void restoreViews(Context context) {
        // Paints the device part from the values saved by saveDeviceState and by the plug switch,
        // with no request. The views follow the last successful result, not the current device.
        SharedPreferences sp;

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.getString("device_id", "");
        String home = sp.getString("device_home", "");
        String room = sp.getString("device_room", "");
        String name = sp.getString("name_plug", "");
        // Overwrites the static status. If it was never saved, it is empty, which the plug switch
        // listener does not treat as offline.
        plugStatus = sp.getString("online", "");
        String volt = sp.getString("volt", "");
        String amper = sp.getString("amper", "");
        String power = sp.getString("power", "");
        boolean state = sp.getBoolean("state_on_off", false);

        try {
            //set home
            ((TextView) rootView.findViewById(R.id.txtHome)).setText(home);
            //set room
            ((TextView) rootView.findViewById(R.id.txtRoom)).setText(room);
            //show device name
            ((TextView) rootView.findViewById(R.id.txtDevice)).setText(name);
            //show device status online
            ((TextView) rootView.findViewById(R.id.txtOnline)).setText(plugStatus);
            //show on_off button text
            ((Switch) rootView.findViewById(R.id.swPlug)).setText(state ? getActivity().getResources().getString(R.string.smart_plug_on)
                    : getActivity().getResources().getString(R.string.smart_plug_off));
            //set on_off button position
            ((Switch) rootView.findViewById(R.id.swPlug)).setChecked(state);

            //set plug icon
            ImageView plugIcon = rootView.findViewById(R.id.icSmartPlug);
            // deviceType is set only by myHandler, so until a parse succeeds both branches are
            // skipped and the icon keeps its layout picture.
            if (deviceType.equals("devices.types.socket")) {
                if (plugStatus.equals("offline")) {
                    rootView.findViewById(R.id.swPlug).setEnabled(false);
                    ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555); //red
                    plugIcon.setImageResource(R.drawable.ic_smartplug);
                } else {
                    ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF); //normal
                    rootView.findViewById(R.id.swPlug).setEnabled(true);
                    if (state) plugIcon.setImageResource(R.drawable.ic_smartplug_r); //red on
                    else plugIcon.setImageResource(R.drawable.ic_smartplug);
                }
            }
            if (deviceType.equals("devices.types.switch")) {
                if (plugStatus.equals("offline")) {
                    rootView.findViewById(R.id.swPlug).setEnabled(false);
                    ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFFFF5555); //red
                    plugIcon.setImageResource(R.drawable.ic_switch);
                } else {
                    ((TextView) rootView.findViewById(R.id.txtOnline)).setTextColor(0xFF8888FF); //normal
                    rootView.findViewById(R.id.swPlug).setEnabled(true);
                    if (state) plugIcon.setImageResource(R.drawable.ic_switch_r); //red on
                    else plugIcon.setImageResource(R.drawable.ic_switch);
                }
            }

            //show voltage
            ((TextView) rootView.findViewById(R.id.tv_vdc)).setText(volt);
            //show power
            ((TextView) rootView.findViewById(R.id.tv_pow)).setText(power);
            //show amper
            ((TextView) rootView.findViewById(R.id.tv_amp)).setText(amper);
        } catch (Exception ignored) {
        }
    }

    //save data to pref
    protected void saveDeviceState(Context context, String name, String online, boolean state) {

        // The volt, amp and power texts come from the fields, not the parameters, so this is
        // called after myHandler has set them. They are stored already formatted, e.g. "V = 230
        // V".
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putString("name_plug", name);
        ed.putString("online", online);
        ed.putString("volt", voltText);
        ed.putString("amper", amperText);
        ed.putString("power", powerText);
        ed.putBoolean("state_on_off", state);
        ed.apply();
    }

    /**
     * Stores the two limits that restorePickers reads back. If a picker is still null, the
     * exception is swallowed and neither value is written, because apply is never reached.
     */
    protected void savePickerValues(Context context) {

        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sPref.edit();

            ed.putInt("maxBatOff", batteryPicker.getValue());
            ed.putInt("maxCOff", tempPicker.getValue());

            ed.apply();
        } catch (Exception ignored) {

        }

    }

    /**
     * Read back by isStartOnEnabled on the next onStart, where it decides whether BatService is
     * started or stopped.
     */
    protected void saveStartOnState(Context context, boolean state) {

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putBoolean("start_on_off", state);
        ed.apply();
    }

    /**
     * Each call creates a new task. init hands over the context, the command and myHandler before
     * execute starts the task. The result reaches the screen only through myHandler.
     */
    public void fetchStatus(Context context, int command) {

        load = new DeviceCommandTask();
        load.init(context, command, myHandler);
        load.execute(new URL[0]); // execute async download

    }

    public boolean isCharging(Context context) {
        // USB, AC, wireless and dock count as charging; unplugged (0) returns false.
        return SmartWidgetBat.isCharging(context);
    }

}
