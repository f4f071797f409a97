// Stand-in for the monitoring agent's HttpClientCallback class: wraps the requests that instrumented
// code sends through Android's Apache HttpClient.
package com.dynatrace.android.callback;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * One {@code execute} per {@link HttpClient#execute} overload; each performs the call.
 */
public class HttpClientCallback {

    /** Told about a new request. */
    public static void newInstance(HttpRequestBase request) {
        // the agent records this
    }

    /**
     * Like the seven overloads below, this only passes the call to the matching HttpClient.execute
     * overload and records nothing, unlike the agent's class, which monitors the request and its
     * response; any exception from the client passes through unchanged.
     */
    public static HttpResponse execute(HttpClient client, HttpUriRequest request)
            throws IOException, ClientProtocolException {
        return client.execute(request);
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return client.execute(request, context);
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request)
            throws IOException, ClientProtocolException {
        return client.execute(target, request);
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request,
            HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, request, context);
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return client.execute(request, responseHandler);
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return client.execute(request, responseHandler, context);
    }

    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return client.execute(target, request, responseHandler);
    }

    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return client.execute(target, request, responseHandler, context);
    }
}
