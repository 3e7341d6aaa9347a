/*
 * Tracks whether the app is in the foreground and forwards each transition to a LifecycleDelegate.
 * A resume while the flag is false marks the app foregrounded and calls onAppForegrounded; later
 * resumes call onActivityResumed instead. onTrimMemory with TRIM_MEMORY_UI_HIDDEN, which the
 * platform sends when the app's UI is no longer visible, clears the flag and calls
 * onAppBackgrounded, so the next resume counts as a new entry. Both halves fire only if the
 * instance is registered for activity lifecycle and component callbacks alike.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class MDMActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private LifecycleDelegate lifecycleDelegate;

    private Boolean isAppInForeground;
    public Boolean isAppInForeground() {
        return isAppInForeground;
    }

    /**
     * This field is replaced on each resume with the activity that was just resumed.
     */
    private Activity activity;
    public Activity getActivity() { return activity; }

    public MDMActivityLifecycleHandler(LifecycleDelegate lifecycleDelegate) {
        this.lifecycleDelegate = lifecycleDelegate;
        isAppInForeground = false;
        activity = null;
    }

    // Lifecycle.Activity

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(final Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {

        // The activity is stored before the delegate runs, so delegate code that calls getActivity
        // gets this activity.
        this.activity = activity;

        if (!isAppInForeground) {

            isAppInForeground = true;

            // The delegate may be null; the foreground flag is still tracked without it.
            if (lifecycleDelegate != null) {
                lifecycleDelegate.onAppForegrounded();
            }
        } else {

            if (lifecycleDelegate != null) {
                lifecycleDelegate.onActivityResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    // ComponentCallbacks2

    @Override
    public void onTrimMemory(int level) {

        if (level == TRIM_MEMORY_UI_HIDDEN) {

            if (isAppInForeground) {

                isAppInForeground = false;

                if (lifecycleDelegate != null) {
                    lifecycleDelegate.onAppBackgrounded();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}

    // Lifecycle.LifecycleDelegate

    public interface LifecycleDelegate {

        void onAppForegrounded();

        void onAppBackgrounded();

        void onActivityResumed();
    }
}
