/*
 * Gson-mapped reply to user creation and receipt login, carrying credentials, an access token and
 * merchant_id alongside the inherited success and error data.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Keeps field names intact so Gson reflection still matches them.
 */
@Keep
public class UserResponse extends RemoteResponse {
    private static final long serialVersionUID = -728123750169055144L;

    private String username;
    private String password;
    private String token;

    @SerializedName("merchant_id")
    private String merchantId;

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getToken() {
        return token;
    }

    String getMerchantId() {
        return merchantId;
    }
}
