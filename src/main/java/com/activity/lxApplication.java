/*
 * Holds the one application object, reachable through a static getter once onCreate has run, and
 * starts the car protocol singleton with the application context. Activities register and
 * unregister themselves in a list guarded by its own lock.
 */
package com.activity;

import android.app.Activity;
import android.app.Application;

import com.lxPro.lxMjxCarPro;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: one instance, keeping the list of live activities that ActBasic adds itself to
 * in onCreate and removes itself from in onDestroy.
 */
public class lxApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static lxApplication instance = null;

    private final List<Activity> activities = new ArrayList<>();

    public static lxApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs before any activity is created, so the history store has its
        // context before any screen reads it.
        lxMjxCarPro.getInstance().init(this);
    }

    public void addActivity(Activity activity) {
        synchronized (activities) {
            // The contains check keeps an activity from being listed twice.
            if (!activities.contains(activity)) activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }
}
