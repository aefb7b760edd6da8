/*
 * Package-private active flag and end value of a subscription, parsed from the subscription_status
 * object.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
class SubscriptionStatus implements Serializable {

  private static final long serialVersionUID = 719064743157279927L;

  private boolean active;
  private long end;

  boolean isActive() {
    return active;
  }

  public long getEnd() {
    return end;
  }
}
