/*
 * Builds its screen in code: Fetch and Show buttons above a WebView in a vertical layout. Fetch
 * requests URL through both helpers in Requests and only logs the results. Show loads the same URL
 * into the WebView, which fetches and displays the page itself.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The app's only screen: one button fetches a page, the other shows it in a WebView.
 */
public class MainActivity extends Activity {
  static final String URL = "https://www.example.com/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final WebView webView = new WebView(this);
    final Button fetch = new Button(this);
    fetch.setText("Fetch");
    fetch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Android rejects network calls on the main thread, so each click starts its own thread
        // that runs both blocking requests one after the other.
        new Thread(() -> {
          Requests.withUrlConnection(URL);
          Requests.withOkHttp(URL);
        }).start();
      }
    });
    final Button show = new Button(this);
    show.setText("Show");
    show.setOnClickListener(view -> webView.loadUrl(URL));

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(fetch);
    layout.addView(show);
    layout.addView(webView);
    setContentView(layout);
  }
}
