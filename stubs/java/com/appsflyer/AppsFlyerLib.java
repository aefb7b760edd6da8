// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not the real library): in-app events are written to
// the log under the tag "AppsFlyer" instead of being sent to AppsFlyer's servers.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + new JSONObject(eventValues));
    }
}
