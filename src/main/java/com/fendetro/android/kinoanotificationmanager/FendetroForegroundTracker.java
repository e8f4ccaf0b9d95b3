package com.fendetro.android.kinoanotificationmanager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Foreground state follows the last resumed activity. A pause clears the flag until the next
 * resume, so switching between two activities briefly reads as background. Stopping or
 * destroying an older activity after another has resumed leaves the flag alone.
 */
public class FendetroForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private boolean isInForeground = false;
    private Activity resumedActivity;

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        Log.d(FendetroNotificationManager.TAG, "Init");
        // Registration runs from init with a live activity, so the flag starts true before any
        // resume arrives.
        isInForeground = true;
    }

    public boolean isAppInForeground() {
        return isInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        isInForeground = true;
        Log.d(FendetroNotificationManager.TAG, "Resumed");
    }


    @Override
    public void onActivityPaused(Activity activity) {
        isInForeground = false;
        Log.d(FendetroNotificationManager.TAG, "Paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == resumedActivity) {
            isInForeground = false;
        }
        Log.d(FendetroNotificationManager.TAG, "Stopped");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == resumedActivity) {
            isInForeground = false;
            resumedActivity = null;
        }
        Log.d(FendetroNotificationManager.TAG, "Destroyed");
    }
}
