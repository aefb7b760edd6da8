/*
 * Robolectric tests of push messaging and routing: token registration, message delivery, taps on a
 * push, and routes that come from web addresses, app links and deferred links. Robolectric only
 * records service starts, so started takes the next recorded start of a given service and the test
 * then builds and runs that service by hand. deliver sends the RECEIVE broadcast, idles so the
 * receiver starts the listener service, runs that service from the recorded intent, and returns
 * notification 2 or null. Helpers read the shown screen from the container fragment and the
 * server's received request bodies.
 */
package com.zenvivex.patephone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvivex.patephone.infrastructure.gcm.PatephoneGcmListenerService;
import com.zenvivex.patephone.infrastructure.gcm.PatephoneInstanceIDListenerService;
import com.zenvivex.patephone.infrastructure.gcm.RegistrationIntentService;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Request bodies for these paths are compared as form-encoded strings.
     */
    private static final String REGISTER = "/client-api/device/register";
    private static final String TRACK = "/client-api/push/track";

    /** The next service start the app asked for, of the given class. */
    private Intent started(Class<?> service) {
        Intent intent;
        // Each getNextStartedService call removes one recorded start, so starts of other services
        // are skipped and lost; if none matches, intent ends null and the assertion fails.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !new ComponentName(app, service).equals(intent.getComponent()));
        assertNotNull(intent);
        return intent;
    }

    /**
     * Delivers a message as the push service does: a RECEIVE broadcast that GcmReceiver passes on to
     * the listener service, which ends after the message.
     */
    private Notification deliver(String body, String route, String id) {
        Bundle notification = new Bundle();
        notification.putString("body", body);
        // The category is the app's package and the sender is "/topics/all"; the "notification"
        // bundle carries the body, and a null body posts no notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "/topics/all").putExtra("notification", notification)
                .putExtra("route", route).putExtra("id", id));
        // Idling runs the receiver, which records the start of the listener service that started
        // looks for next.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is created, given one start command and destroyed, so a test can see what
        // outlives the service, such as the channel.
        Robolectric.buildService(PatephoneGcmListenerService.class, started(PatephoneGcmListenerService.class))
                .create().startCommand(0, 1).destroy();
        // Every delivered message is read from notification id 2; null means nothing was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startUpRegistersTheTokenAndARefreshRegistersItAgain() throws Exception {
        // Counts REGISTRATION_COMPLETE local broadcasts, so each registration can be waited for in
        // turn.
        AtomicInteger completed = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        StubServer server = server();
        startApp();
        // handleIntent runs the registration work of the IntentService with the intent the app
        // recorded at start.
        Robolectric.buildIntentService(RegistrationIntentService.class, started(RegistrationIntentService.class))
                .create().handleIntent();
        waitFor(() -> PrefUtils.getSavedGcmToken(app) != null && completed.get() == 1);
        String token = PrefUtils.getSavedGcmToken(app);
        // The body is form-encoded, so the space and parentheses of the version are encoded; the
        // first register call carries no oldToken.
        assertEquals("token=" + token + "&version=7.1.5+%28152%29", server.received(REGISTER).get(0));
        // The topic subscription is read back from the gms_pubsub preferences under the token as
        // key.
        assertTrue(app.getSharedPreferences("gms_pubsub", Context.MODE_PRIVATE).getStringSet(token, null).contains("/topics/all"));

        // A token refresh starts the registration service again, which started picks up on the
        // next line.
        Robolectric.buildService(PatephoneInstanceIDListenerService.class).create().startCommand(0, 1);
        Robolectric.buildIntentService(RegistrationIntentService.class, started(RegistrationIntentService.class))
                .create().handleIntent();
        waitFor(() -> server.received(REGISTER).size() == 2 && completed.get() == 2);
        // The token is unchanged, so oldToken equals token in the second call.
        assertEquals("token=" + token + "&oldToken=" + token + "&version=7.1.5+%28152%29",
                server.received(REGISTER).get(1));
    }

    @Test
    public void aTappedPushOpensItsRouteInTheRunningAppAndIsReported() throws Exception {
        StubServer server = server();
        MainActivity activity = startApp();
        // Set so the track request carries a known token.
        PrefUtils.setGcmToken("token-1", app);
        Notification notification = deliver("A new collection", "collection/2", "77");
        // The channel outlives the service: deleting it would take the notification with it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(
                "common_notifications_channel"));
        assertEquals("common_notifications_channel", notification.getChannelId());
        assertEquals("A new collection", shadowOf(notification).getContentText().toString());
        // The AppsFlyer logs hold what trackEvent logs, so the first entry shows that delivery
        // tracked an event.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("af_opened_from_push_notification"));

        // getSavedIntent gives the intent that a tap on the notification sends.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap goes to the running activity as a new intent, not to a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap);
        waitFor(() -> shown(activity) instanceof CollectionFragment && server.received(TRACK).size() == 1);
        // The track body carries the saved token and the message id as pushId.
        assertEquals("token=token-1&pushId=77", server.received(TRACK).get(0));
    }

    @Test
    public void messagesWithoutBodyAreDroppedAndUnknownRoutesJustOpenTheApp() {
        // With no body, nothing is posted and no AppsFlyer event is logged.
        assertNull(deliver(null, "book/1", "5"));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty());

        Notification notification = deliver("Hello", "podcast/5", "5");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // An unknown route is left out of the tap intent, while the numeric id is still passed as
        // a long.
        assertFalse(tap.hasExtra("route"));
        assertEquals(5L, tap.getLongExtra("id", 0));

        // An id that is not a number still shows the push, under id 0.
        tap = shadowOf(deliver("Hi", "book/1", "").contentIntent).getSavedIntent();
        assertEquals("book/1", tap.getStringExtra("route"));
        // The default of -1 makes the check fail if the id extra is missing, so 0 here is a value
        // that was set.
        assertEquals(0L, tap.getLongExtra("id", -1));
    }

    @Test
    public void aUrlRouteOpensTheWholeWebAddress() {
        MainActivity activity = startApp();
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/news/1"));
        // The package manager is given a browser for this exact intent, so the page intent
        // resolves to an activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);

        // Everything after "url/" is opened, slashes included, not just the next path part.
        Utils.routeTo("url/https://publisher.example/news/1", activity);
        assertEquals("https://publisher.example/news/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void appLinksAndDeferredRoutesOpenTheirScreensOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("patephone://route/author/1/"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setup takes the activity through create, start and resume with the link as its starting
        // intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shown(activity) instanceof AuthorFragment);

        // A deferred route set here is opened on the next resume.
        PrefUtils.appsFlyerRoute = "collection/2";
        controller.pause().resume();
        waitFor(() -> shown(activity) instanceof CollectionFragment);
        // A second pause and resume must not open the route again, so the back stack count stays
        // at 2.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
