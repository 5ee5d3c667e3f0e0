package com.zenritec.photoeditor.videoeditor;

import android.util.Log;

import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;
import com.zenritec.photoeditor.useless.IVideoEidtor;

public class MyJobService extends s implements IVideoEidtor {
    private static final String TAG = "MyJobService";

    @Override
    public void ivac() {
    }

    @Override
    public void ivab() {
    }

    @Override
    public void ivea() {
    }


    /**
     * Only logs. No work is started and false is always returned.
     */
    @Override
    public boolean b(r jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");

        return false;
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean c(r jobParameters) {
        return false;
    }
}
