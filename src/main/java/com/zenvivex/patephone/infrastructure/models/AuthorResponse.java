/*
 * Response wrapper whose JSON author key is parsed into a single Author, read back through
 * getAuthor.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

@Keep
public class AuthorResponse extends RemoteResponse {

  private static final long serialVersionUID = 719064743157279927L;

  private Author author;

  public Author getAuthor() {
    return author;
  }
}
