/*
 * Runs a foreground service that watches battery broadcasts and sends a device command with action
 * 1 when the phone is plugged in and full or too hot, and action 2 when it is unplugged and the
 * level has dropped by the delta. batteryReceiver reads level and temperature, resets the static
 * chargeEnabled/dischargeEnabled flags through isPluggedIn, and compares the readings with limits
 * that loadSettings reads in onStartCommand. sendRequest starts a DeviceCommandTask and also
 * schedules a 7 second recheck that resends the command if the plug state has not changed. Replies
 * arrive on responseHandler, which adjusts the same static flags that the receiver and
 * SmartWidgetBat read. Each battery broadcast also stores the readings, refreshes the widgets and
 * rebroadcasts the values.
 */
package mag.com.smart.plug;

import app.ralberen.DeviceCommandTask;

import app.smarthome.DeviceInfo;
import app.smarthome.SmartHomeParser;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.net.URL;

@SuppressLint("MissingPermission") public class BatService extends Service {
	/**
	 * Shared id for the notification that createForegroundNotification posts and onDestroy
	 * cancels.
	 */
	public static int notificationId = 144;
	/**
	 * Latest values from ACTION_BATTERY_CHANGED; temperature stays in tenths of a degree Celsius,
	 * and the receiver divides it by 10 before comparing.
	 */
	public int batteryLevel,temperature;
	public boolean powerConnected=false;
	/**
	 * These defaults match the ones loadSettings uses when a preference is missing: stop at 98 %
	 * and resume at 96 %; lock at 44 °C and clear the lock at 42 °C.
	 */
	int maxBatteryOff=98;
	int maxTemperature=44;
	int batteryDelta=2;
	int temperatureDelta=2;

	/**
	 * When set, scheduleRequest mutes the notification stream until its delayed recheck runs.
	 */
	boolean soundSwitch=false;
	/**
	 * These flags are static, so the receiver, the response handler and isPluggedIn all write the
	 * same pair; isPluggedIn overwrites both from the plug state on each call, so values set
	 * elsewhere last only until the next call.
	 */
	public static boolean chargeEnabled=true;
	public static boolean dischargeEnabled=true;
	/**
	 * Heat lock: it is set once temperature/10 reaches maxTemperature and cleared when it is at or
	 * below maxTemperature minus temperatureDelta.
	 */
	public static boolean overTemperature;
	/**
	 * SmartWidgetBat reads this to show or hide its service icon; in this class only onDestroy
	 * sets it false.
	 */
	public static boolean serviceRunning;

	/**
	 * Selects the flag mapping for a 1282 reply; only values 1 and 2 change the flags there, and
	 * both give the same result.
	 */
	public static int mode;

	public BatService() {
	}

	// Handles the results delivered by the device command tasks
	Handler responseHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			serviceRunning = true;
			// Reply code 1234 parses DeviceCommandTask.lastResult as a command response. A DONE
			// status on the first capability is announced on mag.com.batt.Connect, and any other
			// status stores state_on_off as false. A null result, an empty capability array or a
			// parse failure throws, is swallowed, and leaves everything unchanged.
			if (message.arg1 ==1234){
				try{
					String rxtxString=DeviceCommandTask.lastResult;
					SmartHomeParser smartHomeParser = new SmartHomeParser();
					if(smartHomeParser.parseCommandResponse(rxtxString).capabilities[0].detail.result.status.equals("DONE")) {

						Intent msg = new Intent("mag.com.batt.Connect");
						msg.putExtra("btMessage", 3726);
						msg.putExtra("changer", true);
						sendBroadcast(msg);
					}
					else{
						saveState(getApplicationContext(),false);//off
					}
				}
				catch ( Exception e ){

				}
			}

			// Reply code 1282 parses a device description. Offline clears all three flags, but
			// when mode is 1 or 2 the toggle branch runs next and overwrites them: toggle on gives
			// charge only, toggle off gives discharge only, and both cases set overTemperature.
			if (message.arg1 ==1282){
				try{
					String rxtxString=DeviceCommandTask.lastResult;
					SmartHomeParser smartHomeParser = new SmartHomeParser();
					DeviceInfo rInfo = smartHomeParser.parseDevice(rxtxString);
					String onLine = rInfo.state;
					boolean toggleStatus=rInfo.capabilities[0].state.boolValue;
					if(onLine.equals("offline")){
						chargeEnabled=false;
						dischargeEnabled=false;
						overTemperature=false;
					}
					if(toggleStatus==true){
						if(mode==1) {
							chargeEnabled = true;
							dischargeEnabled = false;
							overTemperature=true;
						}
						if(mode==2) {
							chargeEnabled = true;
							dischargeEnabled = false;
							overTemperature=true;
						}
					}
					else{
						if(mode==1) {
							chargeEnabled = false;
							dischargeEnabled = true;
							overTemperature=true;
						}
						if(mode==2) {
							chargeEnabled = false;
							dischargeEnabled = true;
							overTemperature=true;
						}
					}
				}
				catch ( Exception e ){

				}
			}
			return true;
		}
	});
	/**
	 * Missing keys fall back to the defaults given here; if reading fails, the previous field
	 * values stay.
	 */
	private void loadSettings(Context context){
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			maxBatteryOff = sharedPref.getInt("maxBatOff", 98);
			maxTemperature = sharedPref.getInt("maxCOff", 44);
			batteryDelta = sharedPref.getInt("deltaBat", 2);
			temperatureDelta = sharedPref.getInt("deltaTemper", 2);
			soundSwitch=sharedPref.getBoolean("switchSound",false);
		}catch (Exception e){

		}


	}
	/**
	 * Records the plug's intended on/off state under state_on_off; the receiver writes false
	 * before an action 1 request and true before action 2.
	 */
	private void saveState(Context context,boolean state){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean("state_on_off", state);

		prefEditor.apply();

	}
	/**
	 * The plug state comes from SmartWidgetBat.isCharging, where AC, USB, wireless and dock count
	 * as plugged. The call also stores "batconnect" and resets both flags from the plug state,
	 * overriding whatever they held before.
	 */
	public boolean isPluggedIn(Context context) {
		boolean isPlugged = SmartWidgetBat.isCharging(context);
		saveConnectState(context,isPlugged);

		if(isPlugged==true) {
			dischargeEnabled = false;
			chargeEnabled=true;
		}
		else {
			dischargeEnabled = true;
			chargeEnabled=false;
		}

		return isPlugged;
	}
	/**
	 * Stores the plug state under batconnect; any failure is ignored.
	 */
	protected void saveConnectState(Context context,boolean action){
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putBoolean("batconnect", action);

			prefEditor.apply();
		}
		catch (Exception e2) {
		}


	}
	/**
	 * Saves the level and the raw temperature in tenths of a degree under the keys that
	 * SmartWidgetBat.loadPreferences reads.
	 */
	protected void saveBatteryInfo(Context context){
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = sharedPref.edit();

			prefEditor.putInt("levelBT", batteryLevel);
			prefEditor.putInt("bat_temper", temperature);

			prefEditor.apply();
		} catch (Exception e2) {
		}


	}
	public void startNotification(String title ,String text ) {

		createForegroundNotification(this, title,  text);
	}
	/**
	 * Muting happens at once, and the delayed task restores the volume from soundnotif (default
	 * 3), so notification sounds stay silent for the 7000 ms wait.
	 */
	public void scheduleRequest(Context con, int action){
		if (soundSwitch) {
			try {
				AudioManager mAudioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

				mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);//mute


			} catch (Exception e2) {
			}
		}

		// A Handler built with no arguments binds to the calling thread's Looper; the battery
		// receiver, which calls sendRequest, runs its callbacks on the main thread.
		Handler h = new Handler();
		h.postDelayed (
				new Runnable() {
					public void run() {
						if (soundSwitch) {
							try {

								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
								int soundParam = sharedPref.getInt("soundnotif", 3);
								AudioManager mAudioManager;
								mAudioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

								mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, soundParam, 0);

							} catch (Exception e) {
							}
						}
						// The command is resent only if the plug state still contradicts it:
						// action 2 while the phone is still unplugged, action 1 while it is still
						// plugged. The isPluggedIn call here also resets both flags from the
						// current plug state.
						if (action==2) { if(isPluggedIn(getApplicationContext())==false){
							DeviceCommandTask commandTask = new DeviceCommandTask();
							commandTask.init(getApplicationContext(), 2, responseHandler);
							commandTask.execute(new URL[]{});

						}}
						if (action==1) { if(isPluggedIn(getApplicationContext())==true){
							DeviceCommandTask commandTask = new DeviceCommandTask();
							commandTask.init(getApplicationContext(), 1, responseHandler);
							commandTask.execute(new URL[]{});
						}}
					}
				}, 7000 );


	}


	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		// The higher priority applies to the thread that runs onCreate.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// On API 26 and later this also calls startForeground before the receiver is registered.
		startNotification(getString(R.string.service_name),getString(R.string.serv_mlabel));
		serviceRunning=true;
		IntentFilter pfilter = new IntentFilter();

		pfilter.setPriority(5);
		// ACTION_BATTERY_CHANGED is sticky, so the receiver runs once on registration and then
		// again on each battery change.
		pfilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// API 33 added the export-flag argument; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(batteryReceiver, pfilter,Context.RECEIVER_EXPORTED);
		}else{
			registerReceiver(batteryReceiver, pfilter);
		}
		// The flags are first set from the plug state, and then discharge is forced on; when the
		// phone is plugged in, both flags end up true.
		isPluggedIn(this);
		dischargeEnabled = true;

	}

	@Override
	public void onDestroy() {


		// Clearing the flag lets the widget hide its service icon the next time it refreshes.
		serviceRunning=false;
		try {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		unregisterReceiver(batteryReceiver);
		stopForeground(true);
		super.onDestroy();
		stopSelf();

		SystemClock.sleep(100);
	}

	/**
	 * Builds the ongoing notification that opens MainActivity. On API 26 and later it creates the
	 * smartplug channel and calls startForeground, adding the special-use type from API 34; below
	 * 26 it only posts the notification. In both cases the final notify posts the same content
	 * under notificationId.
	 */
	public void  createForegroundNotification(Context context, String title , String text ){


		Notification.Builder notification =null;
		Intent mainIntent = new Intent(context, MainActivity.class);
		PendingIntent pIntent;
		// From API 31 a PendingIntent must declare its mutability; immutable is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent. FLAG_IMMUTABLE);
		}

		else {
			pIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		NotificationManager notificationManager;
		notificationManager =(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		// IMPORTANCE_NONE is only the starting value: the channel is created only on API 26 and
		// later, which are all at or above N, so the channel always gets LOW.
		int importance = NotificationManager.IMPORTANCE_NONE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			importance = NotificationManager.IMPORTANCE_LOW;

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("smartplug", "SmartPlug", importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			notificationManager.createNotificationChannel(notificationChannel);
			try{
				notification = new Notification.Builder(context,"smartplug")
						.setOngoing(true)
						.setAutoCancel(false)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(title)
						.setContentIntent(pIntent)
						.setContentText(text);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
				}

			}catch(Exception e3){}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(notificationId, notification.build());
			}else{
				startForeground(notificationId, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
			}


		}
		else {

			try {
				notification = new Notification.Builder(this)
						.setOngoing(true)
						.setAutoCancel(false)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(title)
						.setContentIntent(pIntent)
						.setContentText(text);
			} catch (Exception e3) {
			}
		}

		notificationManager.notify(notificationId, notification.build());

	}
	/**
	 * Sends the command at once and also schedules the recheck; only actions 1 and 2 get a
	 * recheck, and any other value is sent once.
	 */
	public void sendRequest(Context context, int action){
		serviceRunning=true;
		if (action==2)scheduleRequest(context,2);
		if (action==1)scheduleRequest(context,1);
		DeviceCommandTask commandTask = new DeviceCommandTask();
		commandTask.init(context, action, responseHandler);
		commandTask.execute(new URL[] {  });
	}
	/**
	 * On each battery broadcast this refreshes the flags, applies the heat lock, applies the level
	 * thresholds, saves the readings, refreshes the widgets and announces the values.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			serviceRunning=true;
			Intent msg;
			String action = intent.getAction();

			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Missing extras read as 0, which never reaches the heat limit and counts as a low
				// level.
				temperature= intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				batteryLevel= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				isPluggedIn(context);
				// Integer division truncates: a reading of 440 (44.0 °C) trips the default limit
				// of 44, while 439 gives 43 and does not. When charging is allowed, the plug gets
				// action 1 and the toast explains why it stopped.
				if(temperature/10>=maxTemperature){
					overTemperature=true;
					dischargeEnabled=false;
					if(chargeEnabled==true) {
						saveState(context,false);
						sendRequest(context,1);
						Toast.makeText(context, R.string.dishargeTemperature, Toast.LENGTH_LONG).show();
					}

				}else if(overTemperature) {
					// Until the temperature falls to the limit minus delta, charging stays off.
					dischargeEnabled=false;
				}
				// With defaults, a level of 98 or more sends action 1 and swaps the flags. The
				// isPluggedIn call in the test runs only when chargeEnabled is true, and it resets
				// the flags before the body sets them again.
				if(batteryLevel>=maxBatteryOff){

					if(chargeEnabled==true && isPluggedIn(context)==true) {
						saveState(context,false);
						sendRequest(context,1);
						dischargeEnabled=true;
						chargeEnabled=false;
					}

				}
				// With defaults this fires at 96 or less (98 − 2), so a level of 97 triggers
				// neither branch; the gap stops the plug from toggling on every broadcast.
				if(batteryLevel<=maxBatteryOff-batteryDelta){

					if(dischargeEnabled==true && isPluggedIn(context)==false) {
						saveState(context,true);
						sendRequest(context,2);
						chargeEnabled=true;
						dischargeEnabled=false;
					}

				}
				// At or below the resume point the lock clears and both flags become true,
				// overriding what the checks above set on this broadcast; with defaults, a reading
				// of 429 gives 42 and clears it. Above the resume point with the lock set, the
				// toast shows the resume temperature and the thread sleeps for one second.
				if(temperature/10<=maxTemperature-temperatureDelta){
					overTemperature=false;
					chargeEnabled=true;
					dischargeEnabled=true;
				}
				else {
					if(overTemperature==true) {
						Toast.makeText(context, getString(R.string.chargeTemperature)+String.valueOf(maxTemperature-temperatureDelta)+"°C", Toast.LENGTH_LONG).show();
						SystemClock.sleep(1000);
					}
				}
				// The readings are saved and pushed to the widgets before the mag.com.batt.Info
				// broadcast, which carries the temperature in tenths and the level.
				saveBatteryInfo(context);
				SmartWidgetBat.updateWidgets(context);
				msg = new Intent("mag.com.batt.Info");
				try {
					msg.putExtra("btMessage", 3576);
					msg.putExtra("temper",temperature);
					msg.putExtra("batlevel",batteryLevel);


					sendBroadcast(msg);
				}
				catch (Exception e2) {
				}
			}
			// A connect or disconnect action updates powerConnected, batconnect and the widgets,
			// and then announces the state on mag.com.batt.Connect.
			if ((action.equals(Intent.ACTION_POWER_CONNECTED)) | (action.equals(Intent.ACTION_POWER_DISCONNECTED))) {
				if (action.equals(Intent.ACTION_POWER_CONNECTED)) powerConnected = true;
				if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) powerConnected =false;
				saveConnectState(context,powerConnected);
				SmartWidgetBat.updateWidgets(context);
				msg = new Intent("mag.com.batt.Connect");
				try {
					msg.putExtra("btMessage", 3006);
					msg.putExtra("connect",powerConnected);

					sendBroadcast(msg);
				} catch (Exception e2) {

				}
			}

		}

	};
	/**
	 * Settings are read only here, so preference changes take effect on the next start command;
	 * both flags are re-armed, and START_NOT_STICKY does not ask the system to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		loadSettings(getApplicationContext());
		dischargeEnabled=true;
		chargeEnabled=true;
		serviceRunning=true;
		return Service.START_NOT_STICKY;
	}

}
