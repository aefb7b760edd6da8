/*
 * Profile settings parsed from the JSON object key and exposed to the package only through
 * getSettings.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class ProfileResponse implements Serializable {
    private static final long serialVersionUID = -744383006598855761L;
    @SerializedName("object")
    private ProfileSettings mProfileSettings;

    ProfileSettings getSettings() {
        return mProfileSettings;
    }

    /**
     * Public fields for receiving push notifications and for the merchant id, mapped from
     * snake_case JSON keys. The boolean stays false when its key is missing.
     */
    public static final class ProfileSettings implements Serializable {
        private static final long serialVersionUID = 8536751197324409657L;
        @SerializedName("receive_push_notifications")
        public boolean receivePushNotifications;

        @SerializedName("merchant_id")
        public String merchantId;
    }
}
