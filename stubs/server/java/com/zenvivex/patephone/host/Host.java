package com.zenvivex.patephone.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.squareup.picasso.PicassoProvider;
import com.zenvivex.patephone.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app here, under Robolectric: the backend is the local stub
 * server (the app's "patephone.api" setting points at it), the system installs the manifest's
 * content provider (Picasso's), the Play Store answers the billing
 * binding with its unpaid stand-in, and the audio device is Robolectric's ShadowMediaPlayer, which
 * is told how long each stream plays.
 */
public final class Host {
    /** What ShadowMediaPlayer reports as the duration of any stream. */
    public static final int MEDIA_DURATION_MS = 3_600_000;

    private static StubServer server;

    private Host() {
    }

    /**
     * Starts the server once per process. Call it before the app first asks ApiManager.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("patephone.api", server.url());
        }
        return server;
    }

    /**
     * Answers the app's bindings and media for one run of the application.
     */
    public static void prepare(Application application) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        bindBilling(application, new PlayStoreBilling(application));
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    }

    public static void bindBilling(Application application, PlayStoreBilling billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billing);
    }
}
