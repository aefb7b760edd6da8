/*
 * Response wrapper whose JSON book key is parsed into the single Book returned by getBook.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

@Keep
public class BookResponse extends RemoteResponse {

  private static final long serialVersionUID = -8166219923055809467L;

  private Book book;

  public Book getBook() {
    return book;
  }
}
