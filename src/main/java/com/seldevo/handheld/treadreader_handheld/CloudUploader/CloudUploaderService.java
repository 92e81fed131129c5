package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class CloudUploaderService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("CloudUploaderService","Starting job!");

        CloudUploader uploader = CloudUploader.get(getApplicationContext());
        // uploadScans only queues the uploads on the uploader's own pool, so the job is done here.
        uploader.uploadScans();

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
