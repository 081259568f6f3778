/*
 * Creates, converts and inspects API requests. The enqueue methods give each call a fresh id, wrap
 * the arguments in an ApiRequest with a chosen HTTP method, and hand it to AppController's queue.
 * They return the id so the caller can match the later RequestResultEvent. toVolleyRequest turns
 * an ApiRequest into a JSON or string Volley request wired to the matching success listener and an
 * ErrorListener, with the query string appended and the URL optionally signed. The other static
 * helpers serve those listeners and requests: default headers, error status and body extraction,
 * JSON parsing and analytics reporting.
 */
package com.dorsavia.passenger.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.util.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.UrlSigner;

public class RequestFactory {

    /**
     * Ids start at 1 and come from getAndIncrement, so concurrent callers each get a distinct id.
     * Past Integer.MAX_VALUE the counter wraps to negative values.
     */
    private static volatile AtomicInteger requestIdCounter = new AtomicInteger(1);

    /**
     * Built once on first use and guarded by the lock of buildHeaders, which is the only method
     * that reads or writes it.
     */
    private static Map headerCache;

    /**
     * @param type            REQUEST_TYPE
     * @param format          REQUEST_FORMAT
     * @param url             request url
     * @param queryParameters request query parameters
     * @param tag             request tag
     * @param retryPolicy     retry policy
     * @param callback        Callback
     * @param urlSigner       url signer
     * @return int
     */
    public static int enqueue(REQUEST_TYPE type, REQUEST_FORMAT format,
                              String url, Map queryParameters,
                              String tag, RetryPolicy retryPolicy,
                              ApiCallback callback, UrlSigner urlSigner) {
        // Always a GET with no body, no payload and no custom headers, so default headers apply.
        int requestId = requestIdCounter.getAndIncrement();
        ApiRequest request = new ApiRequest(
                Request.Method.GET,
                type,
                format,
                url,
                queryParameters,
                null,
                null,
                requestId,
                tag,
                retryPolicy,
                callback,
                null,
                urlSigner);
        AppController.getInstance().addToQueue(request);
        return requestId;
    }

    /**
     * @param type            REQUEST_TYPE
     * @param format          REQUEST_FORMAT
     * @param url             request url
     * @param queryParameters request query parameters
     * @param bodyParameters  request body parameters
     * @param payload         JSONObject
     * @param tag             String
     * @param retryPolicy     Retry policy
     * @param callback        ApiCallback
     * @param signer          UrlSigner
     * @return int
     */
    public static int enqueueWithPayload(REQUEST_TYPE type, REQUEST_FORMAT format,
                                         String url, Map queryParameters,
                                         Map bodyParameters, JSONObject payload,
                                         String tag, RetryPolicy retryPolicy, ApiCallback callback,
                                         UrlSigner signer) {
        // A POST. A JSON-format request sends the payload when one is given and falls back to the
        // map otherwise. A string-format request sends the map through getParams.
        int requestId = requestIdCounter.getAndIncrement();
        ApiRequest request = new ApiRequest(
                Request.Method.POST,
                type,
                format,
                url,
                queryParameters,
                bodyParameters,
                payload,
                requestId,
                tag,
                retryPolicy,
                callback,
                null,
                signer);
        if (payload != null) {
            AppLog.logDebug("url = " + request.url + ", payload:\n" + payload);
        } else {
            AppLog.logDebug("url = " + request.url + ", postParams:\n" + bodyParameters);
        }
        AppController.getInstance().addToQueue(request);
        return requestId;
    }

    /**
     * Sends a request without a body with the given method (e.g. Request.Method.DELETE).
     *
     * @return int the request id
     */
    public static int enqueueWithMethod(int method, REQUEST_TYPE type, REQUEST_FORMAT format,
                                        String url, Map queryParameters, ApiCallback callback) {
        int requestId = requestIdCounter.getAndIncrement();
        // No tag, retry policy or signer is passed, so the ApiRequest constructor falls back to
        // its default tag and retry policy, and the URL stays unsigned.
        AppController.getInstance().addToQueue(new ApiRequest(method, type, format, url, queryParameters,
                null, null, requestId, null, null, callback, null, null));
        return requestId;
    }

    /**
     * Builds default headers
     *
     * @return Map
     */
    public static final synchronized Map buildHeaders(REQUEST_FORMAT format) {
        // Synchronized so that two first callers cannot both build the cache.
        if (headerCache == null) {
            headerCache = new HashMap();
            String appName = AppController.getInstance().getApplicationInfo().packageName;
            // The version part of the User-Agent is a fixed number in the code, not read from the
            // installed package.
            String versionCode = Integer.toString(2016021108);
            String userAgent = String.format(Locale.US,
                    "Mozilla/5.0 (compatible; %s %s; Passenger Android NG)",
                    appName,
                    versionCode);
            headerCache.put("User-Agent", userAgent);
            headerCache.put("Accept", "application/json");
        }
        // Copied so that the format-specific Content-Type never leaks into the cache. For example,
        // a JSON call gets User-Agent, Accept and Content-Type, while any other format gets only
        // the first two.
        Map result = new HashMap(headerCache);
        if (format.equals(REQUEST_FORMAT.JSON)) {
            result.put("Content-Type", "application/json");
        } else {
            AppLog.logDebug("building a request without additional headers");
        }
        return result;
    }

    /**
     * Converts ApiRequest to Volley Request
     *
     * @param apiRequest ApiRequest
     * @return Request
     * @throws UnsupportedEncodingException
     */
    public static Request toVolleyRequest(ApiRequest apiRequest)
            throws UnsupportedEncodingException {
        Response.Listener successListener;
        if (apiRequest.format.equals(REQUEST_FORMAT.JSON)) {
            successListener = new JsonResponseListener(apiRequest);
        } else {
            successListener = new StringResponseListener(apiRequest);
        }
        ErrorListener errorListener = new ErrorListener(apiRequest);

        // Every query parameter is appended after a single '?', so the url passed in should carry
        // no query string of its own.
        StringBuilder urlBuilder = new StringBuilder(apiRequest.url);

        if (apiRequest.queryParams != null) {
            Iterator paramIterator = apiRequest.queryParams.entrySet().iterator();
            if (paramIterator.hasNext()) {
                urlBuilder.append("?");
                Map.Entry entry = (Map.Entry) paramIterator.next();
                // Keys and values are cast to String and form-encoded as UTF-8. For example, {q:
                // "a b"} becomes ?q=a+b, and each further entry is joined with '&'. Map iteration
                // order decides the parameter order.
                urlBuilder.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
            while (paramIterator.hasNext()) {
                urlBuilder.append("&");
                Map.Entry entry = (Map.Entry) paramIterator.next();
                urlBuilder.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        }

        String url = urlBuilder.toString();

        // Signing comes after the query string is complete, so the signer sees the full URL with
        // its parameters.
        if (apiRequest.urlSigner != null) {
            url = apiRequest.urlSigner.signUrl(url);
        }

        Request request;
        if (apiRequest.format.equals(REQUEST_FORMAT.JSON)) {
            request = new JsonApiRequest(apiRequest.method,
                    url,
                    apiRequest.payload,
                    successListener,
                    errorListener,
                    apiRequest);
        } else {
            request = new StringApiRequest(apiRequest.method,
                    url,
                    successListener,
                    errorListener,
                    apiRequest);
        }

        if (apiRequest.tag != null) {
            request.setTag(apiRequest.tag);
        }
        // Volley uses this policy for timeouts and retries. The ApiRequest constructor guarantees
        // it is non-null.
        request.setRetryPolicy(apiRequest.retryPolicy);
        return request;
    }

    /**
     * Returns the response status code or -1 if not able to get it
     *
     * @param error VolleyError
     * @return int
     */
    public static int statusCodeOf(VolleyError error) {
        // Returns -1 when no HTTP response is attached, as with a connection failure.
        // ErrorListener relies on this value to pick its retry check.
        return (error == null || error.networkResponse == null ?
                -1 : error.networkResponse.statusCode);
    }

    /**
     * Returns the error response body as a string, or null if there is none
     *
     * @param error VolleyError
     * @return String
     */
    public static String errorBody(VolleyError error) {
        String result = null;
        if (error != null && error.networkResponse != null
                && error.networkResponse.data != null) {
            try {
                // Decoded as UTF-8 regardless of any charset the server declared.
                result = new String(error.networkResponse.data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                String log = "Wasn't able to convert the error body to a String";
                AppLog.logError(log);
                ErrorLogger.log(e, log);
            }
        }
        return result;
    }

    /**
     * Try to parse the given string to JSONObject
     *
     * @param body String
     * @return JSONObject
     */
    public static JSONObject parseJson(String body) {
        JSONObject result = null;
        if (body != null) {
            try {
                // Returns null for null input and for text that is not a JSON object, such as an
                // HTML error page. The failure is logged rather than thrown.
                result = new JSONObject(body);
            } catch (JSONException e) {
                String log = "Wasn't able to convert the error body to JSONObject";
                AppLog.logError(log);
                ErrorLogger.log(e, log);
            }
        }
        return result;
    }

    /**
     * Reports the given request to Answers, using its simplified path (like "v1/auth")
     * as the event name and the status code and method as attributes.
     * Called from {@link JsonApiRequest#parseNetworkResponse}.
     */
    static void reportRequest(ApiRequest request, int statusCode) {
        try {
            // The event name is an optional host prefix followed by the URL path without its
            // leading slash.
            StringBuilder builder = new StringBuilder("");

            // Host
            URL url = new URL(request.url);
            // Calls to this maps host get a "g/" prefix so their names stay apart from the app's
            // own paths.
            if (url.getHost().contains("maps.googleapis.com")) {
                builder.append("g/");
            }

            // Path
            String path = url.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            // Booking identifiers are replaced by "/id"
            if (path.contains("bookings/") && !path.contains("bookings/track")) {
                // For the path "v1/bookings/123/cancel", start is 11 (the slash after bookings)
                // and end is 15, so "/123" becomes "/id" and the name is "v1/bookings/id/cancel".
                // With no later slash, as in "v1/bookings/123", everything from start is replaced,
                // giving "v1/bookings/id".
                int start = path.indexOf("/", path.indexOf("bookings/"));
                int end = path.indexOf("/", start + 1);
                if (end > 0) {
                    path = path.replace(path.substring(start, end), "/id");
                } else {
                    path = path.replace(path.substring(start), "/id");
                }
            }

            builder.append(path);

            // Method
            String method;
            // Maps Volley's method constants to names. DEPRECATED_GET_OR_POST and any other value
            // are reported as UNKNOWN.
            switch (request.method) {
                case Request.Method.DELETE:
                    method = "DELETE";
                    break;
                case Request.Method.GET:
                    method = "GET";
                    break;
                case Request.Method.HEAD:
                    method = "HEAD";
                    break;
                case Request.Method.PATCH:
                    method = "PATCH";
                    break;
                case Request.Method.POST:
                    method = "POST";
                    break;
                case Request.Method.PUT:
                    method = "PUT";
                    break;
                case Request.Method.DEPRECATED_GET_OR_POST:
                    /* falls through */
                default:
                    method = "UNKNOWN";
                    break;
            }

            Answers.getInstance().logEvent(builder.toString(),
                    new EventAttributes()
                            .put("statusCode", statusCode)
                            .put("method", method));
        } catch (Exception e) {
            // Any failure, such as a malformed request URL, is logged and dropped, so reporting
            // never interrupts response parsing.
            AppLog.logException("reporting failed", e);
        }
    }
}
