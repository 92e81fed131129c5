/*
 * Responds to any broadcast it receives by scheduling CloudUploaderService as a periodic job that
 * needs some network connection.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CloudUploaderReceiver extends BroadcastReceiver {
    public CloudUploaderReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleJob(context);
    }

    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, CloudUploaderService.class);
        // Job id 1001 is fixed, so each scheduling call replaces the earlier pending job instead
        // of adding another.
        JobInfo.Builder builder = new JobInfo.Builder(1001, componentName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The interval is in milliseconds, so 60000 asks for one run per minute.
        builder.setPeriodic(60000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
        Log.d("Schedule job", "Scheduling job!");
    }
}
