/*
 * Requests one URL with two HTTP clients and logs only the status code, or a warning with the
 * exception when the request fails; nothing is returned to the caller. Both methods block until a
 * response arrives, so callers must run them off the main thread.
 */
package com.example.app;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's web requests, once with HttpURLConnection and once with OkHttp.
 */
final class Requests {
  private static final String TAG = "Requests";

  private Requests() {
  }

  static void withUrlConnection(String url) {
    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        Log.i(TAG, "HttpURLConnection: " + connection.getResponseCode());
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      Log.w(TAG, "HttpURLConnection failed", e);
    }
  }

  static void withOkHttp(String url) {
    final OkHttpClient client = new OkHttpClient.Builder().build();
    // Try-with-resources closes the response, which releases its body and connection even when
    // only the code is read.
    try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
      Log.i(TAG, "OkHttp: " + response.code());
    } catch (IOException e) {
      Log.w(TAG, "OkHttp failed", e);
    }
  }
}
