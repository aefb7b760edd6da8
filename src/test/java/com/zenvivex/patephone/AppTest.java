package com.zenvivex.patephone;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.zenvivex.patephone.host.Host;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.mybooks.DownloadedBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.MyBooksHelper;
import com.zenvivex.patephone.infrastructure.mybooks.RemoteBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.ViewedBooksDataSource;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.infrastructure.utils.InAppHelper;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host would: against the stub server, with the billing stand-in bound and
 * media info for the shadow MediaPlayer. Each test gets a fresh application, so the app's
 * singletons, which would outlive it, are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Class<?>[] SINGLETONS = {ApiManager.class, User.class, InAppHelper.class,
            BooksManager.class, MyBooksHelper.class, RemoteBooksDataSource.class,
            ViewedBooksDataSource.class, DownloadedBooksDataSource.class, InstanceID.class, GcmPubSub.class};

    protected Application app;
    /** The launched MainActivity's controller, to stop and start it as the user leaves and returns. */
    protected ActivityController<MainActivity> controller;

    @Before
    public void prepareHost() throws Exception {
        server();
        for (Class<?> cls : SINGLETONS) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
    }

    protected StubServer server() {
        try {
            return Host.server();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Launches MainActivity as the launcher does and lets its first loads arrive.
     */
    protected MainActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper and waits in small steps until the condition holds, up to 15 s.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
