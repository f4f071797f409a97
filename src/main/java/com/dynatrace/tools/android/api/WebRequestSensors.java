package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * The HTTP libraries that web request monitoring instruments; all of them are on by default.
 */
public class WebRequestSensors implements Serializable {
  /**
   * Each flag turns one library's sensor on or off. All start true, so a build script that never
   * touches this block still monitors all three libraries.
   */
  private boolean httpUrlConnection = true;
  private boolean okHttp = true;
  private boolean httpClient = true;

  public boolean isHttpUrlConnection() {
    return httpUrlConnection;
  }

  public void setHttpUrlConnection(boolean httpUrlConnection) {
    this.httpUrlConnection = httpUrlConnection;
  }

  public boolean isOkHttp() {
    return okHttp;
  }

  public void setOkHttp(boolean okHttp) {
    this.okHttp = okHttp;
  }

  public boolean isHttpClient() {
    return httpClient;
  }

  public void setHttpClient(boolean httpClient) {
    this.httpClient = httpClient;
  }
}
