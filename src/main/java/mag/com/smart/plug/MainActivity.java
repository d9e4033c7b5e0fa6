package mag.com.smart.plug;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.ralberen.AboutFragment;
import app.ralberen.PlugFragment;
import app.ralberen.SmartPlugFragment;

/**
 * The main screen: the tabs in controlChips switch between the plug, the device list and the
 * about page, and the last tab opens the permission screen in settings mode.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /** The plug tab, which the device list clicks after a device is chosen. */
    public static View firstTab;
    /** Set when a device was chosen, so that PlugFragment fetches it once. */
    public static boolean clickPending = false;
    public static boolean batServiceRunning = false;
    /** True from onResume to onPause. */
    public static boolean isForeground = false;
    /** Seconds between two runs of TimerWorker. */
    public static long refreshDelay = 60;

    private ViewGroup controlChips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        controlChips = findViewById(R.id.controlChips);
        for (int i = 0; i < controlChips.getChildCount(); i++) {
            controlChips.getChildAt(i).setOnClickListener(this);
        }
        firstTab = findViewById(R.id.tabPlug);
        // The extra keystart names the tab to open: 0 plug, 1 devices, 2 about.
        if (savedInstanceState == null) {
            controlChips.getChildAt(getIntent().getIntExtra("keystart", 0)).callOnClick();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tabPermissions) {
            Intent settings = new Intent(this, Permission_start.class);
            settings.setAction("mag.setting");
            settings.putExtra("my_param", 2);
            startActivity(settings);
            return;
        }
        Fragment fragment;
        if (id == R.id.tabDevices) fragment = new SmartPlugFragment();
        else if (id == R.id.tabAbout) fragment = new AboutFragment();
        else fragment = new PlugFragment();
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        for (int i = 0; i < controlChips.getChildCount(); i++) {
            controlChips.getChildAt(i).setSelected(controlChips.getChildAt(i) == v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
}
