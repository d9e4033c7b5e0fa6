/*
 * Shows a permission screen for posting notifications and for the battery optimization exemption,
 * or goes straight to SpActivity when nothing is needed. onCreate decides: a mag.setting intent
 * with my_param 2 forces the screen; otherwise the screen appears only when notification
 * permission is missing on API 31 and later, and that check always passes below API 33. onResume
 * colors the two buttons green or red from the current grant state. A permission result either
 * recreates the activity, which then moves on to SpActivity unless it is in settings mode, or
 * repaints the buttons through onResume.
 */
package mag.com.smart.plug;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Permission_start extends AppCompatActivity implements
        View.OnClickListener{
    private Button notificationButton,batteryButton;
    /**
     * The request code that onRequestPermissionsResult matches.
     */
    public final int notificationRequestCode = 71885;
    /**
     * True only for a mag.setting intent with my_param 2; it keeps the screen open even when the
     * permission is granted.
     */
    boolean settingsMode=false;
    int settingsParam=0;
    /**
     * Starts true, so devices below API 31 skip the screen.
     */
    boolean permissionGranted=true;
    public boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS exists from API 33; older versions report it as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;

        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }


    public void requestNotificationPermission(Context context) {

                // S_V2 is API 32, so the request is made only on API 33 and later, as in
                // hasNotificationPermission; the answer arrives in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            notificationRequestCode);

        }

    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
             // On API 31 and later, an app that is already exempt opens the general exemption
             // list, and otherwise the system dialog for this package is requested. Below API 31
             // the intent is built but never started, so the button does nothing.
             case (R.id.button_pb): {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (pm.isIgnoringBatteryOptimizations(packageName))
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                else { intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName)); }
                startActivity(intent);
            }
                } break;


            // Opens this app's system details page with NEW_TASK; a failure to start it is
            // ignored.
            case R.id.settingsbutton:
                try {
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                            getPackageName(), null));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);

                } catch (Exception e3) {
                } break;

            case R.id.button_ps:
                requestNotificationPermission(this);break;
            // Only finishes this activity; it does not open SpActivity.
            case R.id.start_button:
                finish();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action is null when the activity is launched without one, and settingsMode then
        // stays false.
        Intent start = getIntent();
        String myAction = start.getAction();
        settingsParam=0;
        if (myAction != null) {
            if (myAction.equals("mag.setting")){
                settingsParam = start.getIntExtra("my_param", 0);
                switch (settingsParam) {
                    default:
                        settingsMode = false;
                        break;
                    case (2):
                        settingsMode = true;
                        // The layout is set here and set again in the else branch below.
                        setContentView(R.layout.activity_intro);
                        break;




                }
            }
            else {
                settingsMode = false;
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionGranted=hasNotificationPermission(this);
        }

        // The non-short-circuit & evaluates both flags; the screen is skipped only when permission
        // is granted and settings mode is off.
        if ((permissionGranted) & (!settingsMode)) {
            Intent splashIntent = new Intent(this, SpActivity.class);
            startActivity(splashIntent);
            finish();
        }
        else {
            // The theme is set before the layout is inflated.
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_intro);
            notificationButton=findViewById(R.id.button_ps);
            notificationButton.setOnClickListener(this);
            batteryButton=findViewById(R.id.button_pb);
            batteryButton.setOnClickListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // If granted, recreate reruns onCreate with the same intent, which now skips ahead
            // unless settings mode keeps the screen. If denied or empty, onResume is called
            // directly to repaint the buttons.
            case notificationRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    recreate();
                else
                    onResume();

                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
            // These two listeners are attached here, so they are attached again on every resume.
            findViewById(R.id.settingsbutton).setOnClickListener(this);
            findViewById(R.id.start_button).setOnClickListener(this);
            int version = Build.VERSION.SDK_INT;
            // The battery exemption state is shown from API 31, together with its explanatory
            // text.
            if (version >= Build.VERSION_CODES.S) {
                findViewById(R.id.tvPowerConstraintFg).setVisibility(View.VISIBLE);
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService
                        (Context.POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    batteryButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.green_psp)));

                    batteryButton.setText(R.string.granted);
                } else {

                    batteryButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.ButtonRed)));

                    batteryButton.setText(R.string.permission_needed);
                }
            }
            // The notification state is shown from API 33, where the permission can be requested.
            if (version > Build.VERSION_CODES.S_V2) {
                findViewById(R.id.tvNotificationPermission).setVisibility(View.VISIBLE);
                if (hasNotificationPermission(this)) {
                    notificationButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.green_psp)));

                    notificationButton.setText(R.string.granted);
                } else {

                    notificationButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.ButtonRed)));


        notificationButton.setText(R.string.permission_needed);
    }
}
}
}
