/*
 * Response wrapper holding the Subscription list parsed from the subscriptions key, returned
 * unchanged by getSubscriptions.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SubscriptionsResponse extends RemoteResponse {

    private static final long serialVersionUID = 4615828554678194156L;
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
