/*
 * Response wrapper for a list of genres together with its Paging block. Both getters return the
 * parsed objects unchanged.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class GenresResponse extends RemoteResponse {

  private static final long serialVersionUID = 356052106515541660L;

  private List<Genre> genres;
  private Paging paging;

  public List<Genre> getGenres() {
    return genres;
  }
  public Paging getPaging() { return paging; }
}
