/*
 * Draws the battery widget from a live battery reading and provides plug-state and icon helpers.
 * updateWidgets loads stored values, replaces the level and temperature with the sticky
 * ACTION_BATTERY_CHANGED data, fills a RemoteViews with the icon, percent, °C and the charging and
 * service markers, and pushes it to every widget id. Taps come back as custom broadcasts to
 * onReceive, which opens MainActivity and refreshes again. BatService and PowerConnectionReceiver
 * call updateWidgets directly, and BatService uses isCharging.
 */
package mag.com.smart.plug;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home screen widget showing the battery level, temperature and charging state.
 */
public class SmartWidgetBat extends AppWidgetProvider {

    /**
     * Static values shared by the helpers; each updateWidgets run overwrites both.
     */
    protected static int batteryLevel;
    protected static int batteryTemperature;

    /**
     * Indexed by level/10: entries 0 to 9 cover 0 to 99 %, entry 10 is exactly 100 %, and entry 11
     * is above 100.
     */
    public static final int[] batteryIcons = {R.drawable.battery_1_24, R.drawable.battery_2_24, R.drawable.battery_3_24,  R.drawable.battery_4_24,
            R.drawable.battery_5_24,  R.drawable.battery_6_24, R.drawable.battery_7_24,
            R.drawable.battery_8_24, R.drawable.battery_9_24, R.drawable.battery_10_24,  R.drawable.battery_off,  R.drawable.batteryunknown};




    /**
     * The capacity property is read first but replaced by the sticky broadcast's EXTRA_LEVEL (−1
     * if absent); as a side effect the call also stores the broadcast temperature in
     * batteryTemperature.
     */
    private static  int readBatteryLevel(Context context) {
        final BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batLevel =  batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);


        Intent batteryStatus;
            // With a null receiver, registerReceiver returns the current sticky battery intent
            // without registering anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryStatus = context.registerReceiver(null, filter,Context.RECEIVER_EXPORTED);
            }else{
                batteryStatus = context.registerReceiver(null, filter);
            }

        batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        return batLevel;
    }
    public static boolean isCharging(Context context) {
        Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED);
            }else{
                intent =  context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        // A missing extra reads as −1 and running on battery reads as 0; both give false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);

        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
                || plugged == BatteryManager.BATTERY_PLUGGED_DOCK;
    }


    private static void loadPreferences(Context context) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults: a level of −1 shows the unknown icon, and a temperature of 20 tenths
            // displays as 2.0 °C.
            batteryLevel = sharedPref.getInt("levelBT", -1);
            batteryTemperature = sharedPref.getInt("bat_temper", 20);
            boolean powerConnected = sharedPref.getBoolean("batconnect", false);



    }

    /**
     * Examples: 57 gives index 5; 100 gives 10; 0 gives 0; 150 gives 11; −1 gives index 0, because
     * Java truncates toward zero, and the later check then returns the unknown icon.
     */
    public static int iconForLevel(int level) {
        int iconIndex;
        if (level == 0) {
            iconIndex = 0;
        } else if (level > 100) {
            iconIndex = 11;
        } else {
            iconIndex = level / 10;
        }
        int icon = batteryIcons[iconIndex];
        if(level<0)return R.drawable.batteryunknown;
        return icon;
    }
    public static void updateWidgets(Context context) {
try {

    loadPreferences(context);
    batteryLevel=readBatteryLevel(context);


    ComponentName myWidget;
        myWidget = new ComponentName(context,
                SmartWidgetBat.class);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    int[] ids = appWidgetManager.getAppWidgetIds(myWidget);

    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget_batter);
    rv.setImageViewResource(R.id.battery_image,iconForLevel((batteryLevel)));

    rv.setTextViewText(R.id.levelBT, batteryLevel + "%");
    // Converts tenths to degrees: 315 becomes 31.5 °C.
    float batteryTCelsius = (float) (batteryTemperature/10.0);
    rv.setTextViewText(R.id.temperatureBT, batteryTCelsius+"°C");

if( isCharging(context)==true){
    rv.setViewVisibility(R.id.imageAcBat, View.VISIBLE);}
else {rv.setViewVisibility(R.id.imageAcBat, View.GONE);}
// Reads the static flag that BatService sets, so it reflects the service's state only within the
// same process.
if (BatService.serviceRunning==true){rv.setViewVisibility(R.id.imageservice, View.VISIBLE);}
else{rv.setViewVisibility(R.id.imageservice, View.GONE);}
    try {
        // Each widget is updated on its own, so one failure does not stop the rest; click handlers
        // are not set yet in this pass.
        for (int widgetId : ids) {
            try{
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    } catch (Exception e6) {
    }


    Intent batteryIntent = new Intent(context, SmartWidgetBat.class);
    batteryIntent.setAction("ActionReceiverBarety");
    PendingIntent actionPending;
    // Both intents use request code 0 but have different actions, so they yield separate
    // PendingIntents.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        actionPending = PendingIntent.getBroadcast
                (context, 0, batteryIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
        actionPending = PendingIntent.getBroadcast
                (context, 0, batteryIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    rv.setOnClickPendingIntent(R.id.imageButton, actionPending);

    Intent settingsIntent = new Intent(context, SmartWidgetBat.class);
    settingsIntent.setAction("ActionReceiverSetting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            actionPending = PendingIntent.getBroadcast
                    (context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            actionPending = PendingIntent.getBroadcast
                    (context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }




    // This targets the same view as the first click handler, so it replaces it and a tap delivers
    // ActionReceiverSetting; the final updateAppWidget sends these views to all ids.
    rv.setOnClickPendingIntent(R.id.imageButton, actionPending);
    appWidgetManager.updateAppWidget(ids, rv);
}
catch(Exception e7){
    e7.printStackTrace();
}


    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider route the standard widget broadcasts to its callbacks.
        super.onReceive(context, intent);

        String action = intent.getAction();

        if ("ActionReceiverSetting".equals(action)) {
            Intent startSettings = new Intent();
            startSettings.setClass(context,  MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            startSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startSettings.putExtra("keystart", 0);
            context.startActivity(startSettings);
        }

        if ("ActionReceiverBarety".equals(action)) {

            Intent startSettings = new Intent();
            startSettings.setClass(context,  MainActivity.class);
            startSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startSettings.putExtra("keystart", 0);
            context.startActivity(startSettings);

        }


        // Every broadcast this provider receives, taps included, ends in a full widget refresh.
        updateWidgets(context);

    }


}
