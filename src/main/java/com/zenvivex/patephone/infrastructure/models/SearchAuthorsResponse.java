/*
 * Response wrapper holding the Author list parsed from the authors key, returned unchanged by
 * getAuthors.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SearchAuthorsResponse extends RemoteResponse {

  private static final long serialVersionUID = -1884600761471281882L;

  private List<Author> authors;

  public List<Author> getAuthors() {
    return authors;
  }
}
