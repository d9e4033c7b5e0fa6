package mag.com.smart.plug.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import mag.com.smart.plug.BatService;
import mag.com.smart.plug.MainActivity;

/**
 * Keeps the battery service alive: while charge control is on ("start_on_off") it starts
 * BatService when it is not running, and every run schedules the next one after
 * MainActivity.refreshDelay seconds, tagged "battery_service" as PlugFragment enqueues it.
 */
public class TimerWorker extends Worker {

    public TimerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean startOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_on_off", false);
        if (startOn && !BatService.serviceRunning) {
            context.startForegroundService(new Intent(context, BatService.class));
        }
        OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(TimerWorker.class)
                .setInitialDelay(MainActivity.refreshDelay, TimeUnit.SECONDS)
                .addTag("battery_service")
                .build();
        WorkManager.getInstance(context).enqueue(next);
        return Result.success();
    }
}
