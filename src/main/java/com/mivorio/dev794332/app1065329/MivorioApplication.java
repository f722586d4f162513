/*
 * An Application that installs multidex, keeps static references to its resources and context, and
 * reports foreground changes. A counter of started activities goes up in onActivityStarted and
 * down in onActivityStopped; the 0→1 and 1→0 changes call the static listener. onCreate registers
 * this counting, stores the statics, then runs the startup tasks and ad setup.
 */
package com.mivorio.dev794332.app1065329;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    /**
     * Counting started activities rather than resumed ones means switching between two activities
     * does not look like leaving the app, since the next one starts before the previous one stops.
     */
    public int startedActivityCount = 0;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    public static ForegroundListener foregroundListener;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes in secondary dex files load when onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        resources = getResources();
        // Set before StartupTasks.run so code run from there gets a non-null context from
        // getAppContext.
        appContext = getApplicationContext();
        StartupTasks.run();
        AdHelper.init(this);
    }

    static void updateForegroundState(boolean isForeground) {
        if (isForeground) {
            BackgroundState.onForeground();
        } else {
            BackgroundState.onBackground(appContext);
        }
    }
}
