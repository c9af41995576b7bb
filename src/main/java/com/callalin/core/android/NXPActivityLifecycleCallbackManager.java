/*
 * A single instance sits between one Application and any number of callbacks. registerApplication
 * attaches it to the application, and the add and remove methods change the list of callbacks at
 * any time. Each lifecycle event then goes through the list in insertion order and calls the same
 * method on every callback. Callbacks added before registerApplication are kept and start
 * receiving events once it runs.
 */
package com.callalin.core.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered once with the Application, it hands every activity lifecycle callback on to the
 * callbacks added to it. The list is copied on write, so a callback may remove itself while it
 * is being called.
 */
public class NXPActivityLifecycleCallbackManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final NXPActivityLifecycleCallbackManager instance = new NXPActivityLifecycleCallbackManager();

    private final List<Application.ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();

    /**
     * The application whose callbacks hold this manager, null until registerApplication first
     * runs; it lets a later call leave the old application before joining a new one.
     */
    private Application registeredApplication;

    public static NXPActivityLifecycleCallbackManager getInstance() {
        return instance;
    }

    private NXPActivityLifecycleCallbackManager() {
    }

    /**
     * Registers with the application; registering again with the same application does nothing.
     */
    public synchronized void registerApplication(Application application) {
        // Comparison is by identity. Passing null before any registration also returns here and
        // changes nothing.
        if (registeredApplication == application) {
            return;
        }
        if (registeredApplication != null) {
            // Leaving the previous application first keeps the manager registered with at most one
            // application, so no event is delivered twice.
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
        }
        application.registerActivityLifecycleCallbacks(this);
        registeredApplication = application;
    }

    /**
     * Nothing checks for duplicates: a callback added twice is called twice for each event, and
     * one remove call takes away only one of the two entries.
     */
    public void addActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    public void removeActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The loop walks a snapshot of the list, so a callback added or removed during dispatch
        // takes effect from the next event on. An exception thrown by one callback stops the
        // callbacks after it from receiving this event.
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
    }
}
