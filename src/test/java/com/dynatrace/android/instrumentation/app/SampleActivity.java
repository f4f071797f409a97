/*
 * Gives the instrumentation one class of each kind of call site it rewrites, written as a plain
 * Activity. It holds click listeners as an anonymous class and as a lambda, and an empty
 * LocationListener. It also has a menu callback, HTTP requests through HttpURLConnection, OkHttp
 * and Apache HttpClient, web view loading with cookie removal, and list and window setup. Each API
 * use sits in its own small method, so the transformed bytecode can be checked method by method.
 */
package com.dynatrace.android.instrumentation.app;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * An app class that uses the APIs the sensors cover, each in a method of its own.
 */
public class SampleActivity extends Activity {

    /**
     * An anonymous class compiles to a class file of its own, so this onClick is an inner-class
     * implementation of the listener interface.
     */
    final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setEnabled(false);
        }
    };

    /**
     * All four callbacks are overridden with empty bodies, so whatever runs in them at runtime
     * comes only from instrumentation.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The same listener type as a lambda compiles to a synthetic method and an invokedynamic call
     * site, not to an inner class.
     */
    final View.OnClickListener lambda = view -> view.setEnabled(true);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells Android the menu selection was handled.
        return true;
    }

    int request(URL url) throws IOException {
        // openConnection returns a URLConnection; the cast holds for http and https URLs and
        // throws ClassCastException for other schemes.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getResponseCode connects and sends the request if that has not happened yet, so this one
        // call performs the whole exchange.
        return connection.getResponseCode();
    }

    Response call(Request request) throws IOException {
        // A new client is built on every call, and execute runs the request synchronously on the
        // calling thread.
        return new OkHttpClient.Builder().build().newCall(request).execute();
    }

    HttpResponse execute(HttpClient client) throws IOException {
        return client.execute(new HttpGet("http://localhost/"));
    }

    Consumer<String> load(WebView webView) {
        webView.loadUrl("http://localhost/");
        // removeAllCookie is the older, deprecated CookieManager method.
        CookieManager.getInstance().removeAllCookie();
        // The method reference is a second loadUrl call site, and it runs only when the caller
        // invokes accept on the returned Consumer.
        return webView::loadUrl;
    }

    void replay(ListView list, Window window) {
        list.setOnScrollListener(null);
        list.setAdapter(null);
        // Passing this works because Activity implements Window.Callback; the null listener and
        // adapter above exist only to make the setter calls.
        window.setCallback(this);
    }
}
