/*
 * Response wrapper whose books field is filled from the JSON sales key through SerializedName, so
 * getBooks returns the sales list.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class SalesResponse extends RemoteResponse {

  private static final long serialVersionUID = -2919321778870989894L;

  @SerializedName("sales")
  private List<Book> books;

  public List<Book> getBooks() {
    return books;
  }
}
