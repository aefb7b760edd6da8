/*
 * Response wrapper carrying the list from the JSON banners key. getBanners returns that list
 * itself, or null when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class BannersResponse extends RemoteResponse {

  private static final long serialVersionUID = 86439835756408362L;

  private List<Banner> banners;

  public List<Banner> getBanners() {
    return banners;
  }
}
