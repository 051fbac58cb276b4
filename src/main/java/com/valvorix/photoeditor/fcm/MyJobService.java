package com.valvorix.photoeditor.fcm;

import android.util.Log;

import c.e.a.q;

import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService
{

    @Override
    public boolean onStartJob(q jobparam) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        // False: the work is finished and nothing continues in the background.
        return false;
    }

    @Override
    public boolean onStopJob(q jobparam) {
        // False: do not reschedule the job when it is stopped.
        return false;
    }


}
