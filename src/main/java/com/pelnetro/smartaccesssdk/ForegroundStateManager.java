/*
 * Counts started activities through lifecycle callbacks registered in the constructor, and
 * notifies observers only when the count crosses between zero and one. With activities A and B: A
 * starts (0→1, notify), B starts (1→2, none), A stops (2→1, none), B stops (1→0, notify).
 * Observers get no argument, so they call isInForeground to learn the new state.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnetro.smartaccesssdk.support.ChangeObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells its observers when the app comes to the foreground (its first activity starts) or leaves
 * it (its last started activity stops).
 */
final class ForegroundStateManager implements Application.ActivityLifecycleCallbacks {
    private final Observable changeNotifier = new ChangeObservable();
    /**
     * Changed only in lifecycle callbacks, which Android delivers on the main thread.
     */
    private int startedActivities;

    ForegroundStateManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    void observe(Observer observer) {
        changeNotifier.addObserver(observer);
    }

    boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (startedActivities++ == 0) {
            changeNotifier.notifyObservers();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (--startedActivities == 0) {
            changeNotifier.notifyObservers();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
}
