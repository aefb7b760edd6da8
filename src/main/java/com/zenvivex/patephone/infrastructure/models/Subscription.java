/*
 * One subscription offer as parsed from JSON, with snake_case keys mapped onto camelCase fields
 * through SerializedName. Only getters are exposed.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class Subscription implements Serializable {

    private static final long serialVersionUID = 1372882891452360633L;
    private int id;
    private String name;
    /**
     * The numeric and boolean fields stay 0 and false when the JSON leaves out their keys.
     */
    private int period;

    @SerializedName("product_id")
    private String productId;

    @SerializedName("default_subscription")
    private boolean defaultSubscription;

    @SerializedName("trial_period")
    private int trialPeriod;

    @SerializedName("bonus_days")
    private int bonusDays;

    public boolean isDefaultSubscription() {
        return defaultSubscription;
    }

    public String getName() {
        return name;
    }

    public int getPeriod() {
        return period;
    }

    public String getProductId() {
        return productId;
    }

    public int getTrialPeriod() {
        return trialPeriod;
    }

    public int getBonusDays() {
        return bonusDays;
    }
}
