/*
 * Scheduled job that only logs when it starts; returning false from both callbacks tells the
 * dispatcher the work is done and need not be retried.
 */
package com.valvorix.photoeditor.fcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;

import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService
{

    @Override
    public boolean onStartJob(JobParameters jobparam) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobparam) {
        return false;
    }


}
