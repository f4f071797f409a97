// Stand-in for the monitoring agent's OkCallback class: the calls that instrumented code makes for
// OkHttp requests.
package com.dynatrace.android.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Notification points and wrapped calls for OkHttp.
 */
public class OkCallback {

    /** Performs {@code call.execute()}. */
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    /** Told that an asynchronous call got a response. */
    public static void onResponse(Call call, Response response) {
        // the agent records this
    }

    /** Told that an asynchronous call failed. */
    public static void onFailure(Call call, IOException e) {
        // the agent records this
    }

    /** Told about a client builder, before {@code builder.build()}. */
    public static void onBuild(OkHttpClient.Builder builder) {
        // the agent records this
    }
}
