/*
 * Paging block of list responses, holding the page number and the value from the JSON count_all
 * key. Both stay zero when their keys are absent.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class Paging implements Serializable {

  private static final long serialVersionUID = 3133741796087818657L;

  private int page;
  @SerializedName("count_all")
  private int countAll;

  public int getPage() {
    return page;
  }
  public int getCountAll() { return countAll; }
}
