/*
 * One image reference with its ImageType and URL. getUrl returns an absolute URL unchanged and
 * puts the fixed API host before a relative path such as "/img/1.jpg".
 */
package com.zenvivex.patephone.infrastructure.models;

import android.net.Uri;
import android.support.annotation.Keep;

import com.zenvivex.patephone.shared.ImageType;

import java.io.Serializable;

@Keep
public class Image implements Serializable {

  private static final long serialVersionUID = 2035667305424603229L;

  private ImageType type;
  private String url;

  public ImageType getType() {
    return type;
  }

  public String getUrl() {
    Uri imageUri = Uri.parse(url);
    if (imageUri.isAbsolute()) {
      return url;
    }
    return "https://api.streaming.example" + url;
  }
}
