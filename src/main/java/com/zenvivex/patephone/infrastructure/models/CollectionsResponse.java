/*
 * Response wrapper carrying the list from the collections key. getCollections returns it
 * unchanged, or null when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class CollectionsResponse extends RemoteResponse {

  private static final long serialVersionUID = -4000796419447932753L;

  private List<Collection> collections;

  public List<Collection> getCollections() {
    return collections;
  }
}
