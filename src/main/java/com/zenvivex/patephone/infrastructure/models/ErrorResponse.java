/*
 * Response body carrying the error code string from the JSON code key, read back through getCode.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

@Keep
public class ErrorResponse extends RemoteResponse {

  private static final long serialVersionUID = -2291345489429388534L;
  private String code;

  public String getCode() {
    return code;
  }
}
