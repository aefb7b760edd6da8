/*
 * Runs first in the process. onCreate fills the Utils fields and the static context before
 * anything else reads them, runs the remote and then the viewed my-books migrations, and installs
 * lifecycle callbacks in which only resume and pause do any work. ApiManager builds its single
 * instance from getAppContext, so it depends on onCreate having run.
 */
package com.zenvivex.patephone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.zenvivex.patephone.infrastructure.mybooks.RemoteBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.ViewedBooksDataSource;
import com.zenvivex.patephone.infrastructure.utils.Utils;

/**
 * Sets the process-wide values that Utils holds, moves the old my-books files to the server and
 * keeps track of the activity in front.
 */
public class PatephoneApplication extends Application {
    /**
     * Holds the Application itself, set once in onCreate and never cleared.
     */
    private static Context sContext;
    /**
     * Written on resume and cleared on pause; AdsManager reads it to find an activity for its
     * dialog.
     */
    private static AppCompatActivity sCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        // ApiManager's interceptor reads Utils.USER_AGENT and Utils.DEVICE_ID on every request,
        // and setting them here, ahead of the migrations, means any request from then on carries
        // them.
        Utils.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Utils.createUserAgent();
        Utils.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        RemoteBooksDataSource.getInstance().migrate(this);
        ViewedBooksDataSource.getInstance().migrate(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // A resumed activity that is not an AppCompatActivity is ignored and leaves the
                // previous value in place.
                if (activity instanceof AppCompatActivity) {
                    sCurrentActivity = (AppCompatActivity) activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Compared by reference, so pausing an activity other than the tracked one leaves
                // the tracked one alone.
                if (sCurrentActivity == activity) {
                    sCurrentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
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
        });
    }

    /**
     * The resumed activity, or null while none is in front.
     */
    public static AppCompatActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static Context getAppContext() {
        return sContext;
    }
}
