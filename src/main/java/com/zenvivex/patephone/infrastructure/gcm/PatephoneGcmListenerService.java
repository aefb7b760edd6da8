/*
 * Handles GCM push messages: a message with a nested "notification" bundle, a body and a top-level
 * route logs an AppsFlyer open event and posts a notification. The notification opens MainActivity
 * carrying the content id and, if it passes the check in showNotification, the route. From API 26,
 * onCreate creates the common channel that the notification builder names.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.ui.MainActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.Map;

public class PatephoneGcmListenerService extends GcmListenerService {

    private static final String COMMON_NOTIFICATION_CHANNEL_ID = "common_notifications_channel";
    /**
     * One fixed id, so each new push replaces the previous notification instead of stacking.
     */
    private static final int GCM_NOTIFICATION_ID = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                final String channelName = getString(R.string.app_name);
                final String channelDescription =
                        getString(R.string.common_notifications_channel_description);
                final NotificationChannel channel = new NotificationChannel(
                        COMMON_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without a nested "notification" bundle are ignored entirely.
        Bundle notification = data.getBundle("notification");
        if (notification != null) {
            String body = notification.getString("body");
            String route = data.getString("route");
            long contentId;
            // The sender may deliver "id" as a String or a Long. Any other type, no id, or a String
            // that is not a number gives 0.
            if (data.get("id") instanceof String) {
                try {
                    // Parsed as a decimal, e.g. "123" gives 123 and "abc" falls to the catch.
                    contentId = Long.valueOf(data.getString("id", "0"));
                } catch (NumberFormatException e) {
                    contentId = 0;
                }
            } else if (data.get("id") instanceof Long) {
                contentId = data.getLong("id", 0);
            } else {
                contentId = 0;
            }

            // Both values are required; if either is missing, nothing is logged or shown.
            if (body != null && route != null) {
                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("af_destination_a", route);
                AppsFlyerLib.getInstance().trackEvent(this, "af_opened_from_push_notification", eventValue);

                showNotification(body, route, contentId);
            }
        }
    }

    private void showNotification(String text, String routeValue, long contentId) {
        // Drop the route if it is malformed or of an unknown kind
        String route = null;
        // split drops trailing empty strings, so "book/15" and "book/15/x" are kept whole, "book/"
        // gives one part and is dropped, "/15" has an empty method and is dropped, and "podcast/3"
        // is dropped as an unknown kind.
        String[] parts = routeValue.split("/");
        if (parts.length > 1) {
            String method = parts[0];
            String param = parts[1];
            if (method.length() > 0 && param.length() > 0) {
                switch (method) {
                    case "book":
                    case "genre":
                    case "collection":
                    case "author":
                    case "reader":
                    case "url":
                    case "ads":
                    case "screen":
                        route = routeValue;
                        break;
                }
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top and delivers the
        // intent to onNewIntent instead of opening a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id is always added, even when it is 0; the route only when accepted.
        intent.putExtra("id", contentId);
        if (route != null) {
            intent.putExtra("route", route);
        }
        // Every push builds a pending intent with the same target and request code, so
        // FLAG_UPDATE_CURRENT makes it carry the latest id and route.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 26 the channel's settings decide the sound, not this builder value.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, COMMON_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(GCM_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

}
