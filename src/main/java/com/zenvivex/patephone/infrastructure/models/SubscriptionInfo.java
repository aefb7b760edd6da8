/*
 * Subscription details parsed from the subscription_info object of SubscriptionStatusResponse.
 * They hold the current and next product ids, an auto-renewing flag and a trial-used flag, each
 * mapped from a snake_case key.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class SubscriptionInfo implements Serializable {

    @SerializedName("current_subscription_product_id")
    private String currentSubscriptionId;

    @SerializedName("next_subscription_product_id")
    private String nextSubscriptionId;

    @SerializedName("auto_renewing")
    private boolean isAutoRenewing;

    /**
     * False when the trial_used key is absent.
     */
    @SerializedName("trial_used")
    private boolean isTrialUsed;

    public String getCurrentSubscriptionId() {
        return currentSubscriptionId;
    }

    public String getNextSubscriptionId() {
        return nextSubscriptionId;
    }

    public boolean isTrialUsed() {
        return isTrialUsed;
    }
}
