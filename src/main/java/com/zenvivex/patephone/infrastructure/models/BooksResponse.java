/*
 * Response wrapper for a books list together with the Paging block parsed from the paging key.
 * EditorsChoiceResponse extends it with a title.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class BooksResponse extends RemoteResponse {

  private static final long serialVersionUID = -2919321778870989894L;

  private List<Book> books;
  private Paging paging;

  public List<Book> getBooks() {
    return books;
  }

  public Paging getPaging() { return paging; }

}
