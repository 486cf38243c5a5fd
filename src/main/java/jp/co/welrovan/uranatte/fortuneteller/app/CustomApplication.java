/*
 * Application subclass that sets up process-wide state at start. onCreate registers itself for
 * activity lifecycle callbacks, initialises AppState, and configures Puree so EnvLogEntry and
 * EnvLogEntryShort both reach the logcat and server outputs on one background thread. Of the
 * callbacks, only resume and pause do work, tracking the foreground activity in AppState.
 */
package jp.co.welrovan.uranatte.fortuneteller.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import java.util.concurrent.Executors;

import com.cookpad.puree.Puree;
import com.cookpad.puree.PureeConfiguration;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntryShort;
import jp.co.welrovan.uranatte.fortuneteller.event.LogcatOutput;
import jp.co.welrovan.uranatte.fortuneteller.event.ServerLogOutput;

public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        // Must come before anything touches AppConfig or AppUtils, since both read the application
        // from AppState.
        AppState.getInstance().init(this);

        // The CookieSyncManager instance is created only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getApplicationContext());
        }

        PureeConfiguration.Builder reporterBuilder = new PureeConfiguration.Builder(getApplicationContext());

        // A one-thread scheduled pool, so log output runs one task at a time off the main thread.
        reporterBuilder.executor(Executors.newScheduledThreadPool(1));
        // Each entry class gets both outputs, so every logged entry goes to logcat and to the
        // server.
        reporterBuilder.register(EnvLogEntryShort.class, new LogcatOutput());
        reporterBuilder.register(EnvLogEntryShort.class, new ServerLogOutput());
        reporterBuilder.register(EnvLogEntry.class, new LogcatOutput());
        reporterBuilder.register(EnvLogEntry.class, new ServerLogOutput());

        // Runs after all register calls, since build fixes the configuration that Puree is
        // initialised with.
        Puree.initialize(reporterBuilder.build());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears the field regardless of which activity paused, so AppState.getActivity is null
        // from any pause until the next resume.
        AppState.getInstance().setActivity(null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppState.getInstance().setActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
