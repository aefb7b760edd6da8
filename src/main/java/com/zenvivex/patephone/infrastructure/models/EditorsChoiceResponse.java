/*
 * Books response with a title string read from the same JSON object as the books list and paging.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

@Keep
public class EditorsChoiceResponse extends BooksResponse {

  private static final long serialVersionUID = 8760660805248667075L;

  private String title;

  public String getTitle() {
    return title;
  }
}
