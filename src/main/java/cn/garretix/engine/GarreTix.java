/*
 * Holds the activity given to initialize, weakly so it can still be collected, for permission
 * requests to attach to.
 */
package cn.garretix.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class GarreTix {
    // Empty until initialize runs, so callers get null from get() and report "ContextMiss".
    private static WeakReference<Activity> initializeActivity = new WeakReference<>(null);

    /**
     * Passing null clears it, as CameraDeviceUtilTest does.
     */
    public static void initialize(Activity activity) {
        initializeActivity = new WeakReference<>(activity);
    }

    static WeakReference<Activity> getInitializeActivity() {
        return initializeActivity;
    }
}
