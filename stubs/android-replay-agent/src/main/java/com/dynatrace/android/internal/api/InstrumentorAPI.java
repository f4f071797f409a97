// Stand-in for the session replay agent's InstrumentorAPI class: the calls that instrumented code
// makes for fragments, list scrolling, web views and window callbacks.
package com.dynatrace.android.internal.api;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Notification points and wrapped calls inserted by the build-time instrumentation.
 */
public class InstrumentorAPI {

    /** Told that a fragment's view has been created. */
    public static void fragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        // the replay agent records this
    }

    /** Replaces the fragment's {@code onCreateAnimation}; no animation by default. */
    public static Animation onCreateFragmentAnimation(Object fragment, int transit, boolean enter,
            int nextAnim, Context context) {
        return null;
    }

    /** Replaces the fragment's {@code onCreateAnimator}; no animator by default. */
    public static Animator onCreateFragmentAnimator(Object fragment, int transit, boolean enter,
            int nextAnim, Context context) {
        return null;
    }

    /** Performs {@code listView.setOnScrollListener(listener)}. */
    public static void setOnScrollListener(AbsListView listView, AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    /** Told about an adapter before the view's real {@code setAdapter} call. */
    public static void setAdapter(View view, ListAdapter adapter) {
        // the replay agent records this
    }

    /** Lets session replay follow a web view. */
    public static void trackWebView(WebView webView) {
        // the replay agent records this
    }

    /** Performs {@code webView.setWebViewClient(client)}. */
    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Performs {@code window.setCallback(callback)}. */
    public static void setWindowCallback(Window window, Window.Callback callback) {
        window.setCallback(callback);
    }
}
