// Stand-in for the monitoring agent's Callback class: the calls that instrumented code makes for
// HttpURLConnection requests, the application start, user actions and location updates.
package com.dynatrace.android.callback;

import android.app.Application;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Notification points and wrapped calls inserted by the build-time instrumentation.
 */
public class Callback {

    /** Told about a new HttpURLConnection. */
    public static void newInstance(HttpURLConnection conn) {
        // the agent records this
    }

    /** Performs {@code conn.getResponseCode()}. */
    public static int getResponseCode(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }

    /** Performs {@code conn.getInputStream()}. */
    public static InputStream getInputStream(HttpURLConnection conn) throws IOException {
        return conn.getInputStream();
    }

    /** Performs {@code conn.getOutputStream()}. */
    public static OutputStream getOutputStream(HttpURLConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    /** Performs {@code conn.getInputStream()}. */
    public static InputStream getInputStream(URLConnection conn) throws IOException {
        return conn.getInputStream();
    }

    /** Performs {@code conn.getOutputStream()}. */
    public static OutputStream getOutputStream(URLConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    /** Told about the connection that {@code URL.openConnection()} returned. */
    public static void openConnection(URLConnection conn) {
        // the agent records this
    }

    /** Told that the application's {@code onCreate} runs. */
    public static void onCreate(Application app) {
        // the agent records this
    }

    /** Start of a click listener. */
    public static void onClick(View view) {
        // the agent records this
    }

    /** Start of an item click listener. */
    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the agent records this
    }

    /** Start of an item selected listener. */
    public static void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the agent records this
    }

    /** Start of a menu item click listener. */
    public static void onMenuItemClick(MenuItem item) {
        // the agent records this
    }

    /** Start of an options item selected handler. */
    public static void onOptionsItemSelected(MenuItem item) {
        // the agent records this
    }

    /** Start of a page selected listener. */
    public static void onPageSelected(int position) {
        // the agent records this
    }

    /** Start of a refresh listener. */
    public static void onRefresh() {
        // the agent records this
    }

    /** End of a user action listener, before it returns. */
    public static void onUserActionExit() {
        // the agent records this
    }

    /** Told about a location update. */
    public static void onLocationChanged(Location location) {
        // the agent records this
    }
}
