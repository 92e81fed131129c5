package com.seldevo.handheld.treadreader_handheld.Utils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploaderReceiver;

/**
 * The application named in the manifest. It keeps itself for static access, creates the cloud
 * uploader at start and schedules its periodic upload job.
 */
public class AppApplication extends Application {
    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CloudUploader.get(this);
        CloudUploaderReceiver.scheduleJob(this);
    }

    public static AppApplication getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Shows the message, asks the alarm manager to launch the app again shortly, then ends this
     * process so everything starts afresh.
     */
    public static void doRestart(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
