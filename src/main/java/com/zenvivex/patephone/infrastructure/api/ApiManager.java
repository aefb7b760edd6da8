/*
 * getInstance builds the single instance lazily with double-checked locking, passing the
 * application context from PatephoneApplication. The interceptor runs for every request and reads
 * User and the Utils fields at that moment, so tokens obtained after construction still go out.
 * getService returns the same Retrofit service on every call.
 */
package com.zenvivex.patephone.infrastructure.api;

import android.content.Context;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Utils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Holds the one Retrofit service of the app. Every request carries the client's identity, and the
 * user's tokens once it has them. The endpoint is the streaming API unless the system property
 * "patephone.api" points elsewhere.
 */
public class ApiManager {
    public static final String ENDPOINT = "https://api.streaming.example";

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully built instance.
     */
    private static volatile ApiManager instance;

    private final ApiService mService;

    private ApiManager(final Context context) {
        // Runs at send time, not at construction, so each request carries the tokens current at
        // that moment.
        RequestInterceptor interceptor = request -> {
            request.addHeader("X-CLIENT-IDENTIFIER", "patephone_de_android");
            request.addHeader("X-APPSFLYER-UID", Utils.APPSFLYER_UID);
            request.addHeader("User-Agent", Utils.USER_AGENT);
            User user = User.getInstance(context);
            if (user.getAccessToken() != null) {
                request.addHeader("X-AUTH-TOKEN", user.getAccessToken());
            }
            // An empty ad token is left out, while the access token is sent whenever it is
            // non-null.
            if (user.getAdToken() != null && user.getAdToken().length() > 0) {
                request.addHeader("X-AD-TOKEN", user.getAdToken());
            }
            if (Utils.AD_ID != null) {
                request.addHeader("X-AD-ID", Utils.AD_ID);
            }
            if (Utils.DEVICE_ID != null) {
                request.addHeader("X-DEVICE-ID", Utils.DEVICE_ID);
            }
        };
        mService = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("patephone.api", ENDPOINT))
                .setRequestInterceptor(interceptor)
                .build()
                .create(ApiService.class);
    }

    public static ApiManager getInstance() {
        // The local copy leaves a single volatile read on the usual path, where the instance
        // already exists.
        ApiManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiManager.class) {
                // Checked again under the lock, so threads that both saw null build only one
                // instance.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApiManager(PatephoneApplication.getAppContext());
                }
            }
        }
        return localInstance;
    }

    public ApiService getService() {
        return mService;
    }
}
