/*
 * Response wrapper for one Collection and a paging block. The collection is read back through
 * getCollection.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

@Keep
public class CollectionResponse extends RemoteResponse {

  private static final long serialVersionUID = -8823543042339002786L;

  private Collection collection;
  private Paging paging;

  public Collection getCollection() {
    return collection;
  }
}
