// Stand-in for the monitoring agent's Dynatrace class: the entry points the instrumented app calls.
package com.dynatrace.android.agent;

import android.app.Application;
import android.webkit.WebView;

import com.dynatrace.android.agent.conf.Configuration;

/**
 * Starts the agent and connects it to web views and cookies.
 */
public class Dynatrace {

    /** Restores the agent's cookies after the app removed cookies. */
    public static void restoreCookies() {
        // the agent restores its cookies here
    }

    /** Lets the agent monitor the pages of a web view. */
    public static void instrumentWebView(WebView webView) {
        // the agent records this
    }

    /** Starts the agent with the given configuration. */
    public static void startup(Application app, Configuration configuration) {
        // the agent starts here
    }
}
