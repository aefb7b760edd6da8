/*
 * Response combining the subscription status, the subscription info and a show_subs flag. The
 * status field and shouldShowSubscriptions are package-private, so code outside the models package
 * sees only the two public getters.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SubscriptionStatusResponse extends RemoteResponse {

    private static final long serialVersionUID = 4615828554678194156L;
    @SerializedName("subscription_status")
    SubscriptionStatus subscriptionStatus;
    @SerializedName("subscription_info")
    private SubscriptionInfo subscriptionInfo;

    /**
     * Starts as false; Gson overwrites it when the show_subs key is present.
     */
    @SerializedName("show_subs")
    private boolean showSubs = false;

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }

    boolean shouldShowSubscriptions() {
        return showSubs;
    }
}
