/*
 * Fetches a GCM token for the sender id from resources, sends it to the backend with the
 * previously saved token and subscribes it to each topic. The backend call is asynchronous, and
 * only a successful response saves the new token, which the next run sends as the old one.
 * Exceptions from fetching or subscribing are swallowed, and REGISTRATION_COMPLETE is broadcast
 * locally in every case, so it signals an attempt, not success.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;
import com.zenvivex.patephone.infrastructure.utils.Logger;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper service to sign up for GCM, listening to particular topics and registering to backend
 */
public class RegistrationIntentService extends IntentService {

    public static final String REGISTRATION_COMPLETE = "gcm_registration_complete";

    /**
     * Each topic is subscribed under "/topics/", e.g. "all" becomes "/topics/all".
     */
    private static final String[] TOPICS = {"all"};

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network; IntentService runs onHandleIntent on a worker
            // thread, one intent at a time.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Logger.infoLog(this, "GCM Registration Token received");

            sendRegistrationToServer(token);

            // Runs once the backend request is queued, without waiting for its answer.
            subscribeTopics(token);
        } catch (Exception ignored) {}

        Intent registrationComplete = new Intent(RegistrationIntentService.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(final String token) {
        // A null or empty token is not sent.
        if (token != null && token.length() > 0) {
            ApiManager.getInstance().getService().registerDevice(
                    token,
                    PrefUtils.getSavedGcmToken(this),
                    "7.1.5 (152)",
                    new Callback<RemoteResponse>() {
                        @Override
                        public void success(RemoteResponse remoteResponse, Response response) {
                            if (remoteResponse.isSuccess()) {
                                // Remember the token accepted by the server
                                PrefUtils.setGcmToken(token, RegistrationIntentService.this);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }

                    }
            );
        }
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
