// Stand-in for play-services-gcm's GcmPubSub (not the real library): keeps each token's
// subscribed topics in the app's private SharedPreferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static GcmPubSub sInstance;

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getSharedPreferences("gms_pubsub", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * subscribe only stores the topic locally under the token and ignores extras; the real class
     * sends subscriptions to GCM servers.
     */
    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(mPrefs.getStringSet(token, new HashSet<String>()));
        topics.add(topic);
        mPrefs.edit().putStringSet(token, topics).commit();
    }
}
