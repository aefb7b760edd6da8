/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so the new token
 * is fetched and registered again.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PatephoneInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
