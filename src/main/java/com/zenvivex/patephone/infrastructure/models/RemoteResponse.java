package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The envelope every API answer shares: a success flag, an error text on failure and, where the
 * server issues one, an ad token. Subclasses add their own keys.
 */
@Keep
public class RemoteResponse implements Serializable {

    private static final long serialVersionUID = 2071425012583153826L;

    private boolean success;
    private String error;
    @SerializedName("ad_token")
    private String adToken;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAdToken() {
        return adToken;
    }
}
