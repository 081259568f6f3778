/*
 * Holds every setting of one API call in final fields, so the factory can queue it and later turn
 * it into a Volley request, and so the error path can retry it with a new token. The constructor
 * fills in defaults: an empty query map, a fallback tag and a retry policy. After that,
 * setAccessToken is the only way to change the call, and it does so by editing the query map in
 * place.
 */
package com.dorsavia.passenger.network;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.UrlSigner;

public class ApiRequest {
    public final int method;
    public final REQUEST_TYPE type;
    public final REQUEST_FORMAT format;

    public final String url;
    /**
     * Never null after construction. The map passed in is kept by reference, so setAccessToken
     * also writes into the caller's map.
     */
    public final Map queryParams;
    public final Map bodyParams;
    public final JSONObject payload;

    public final int requestId;
    public final String tag;
    public final RetryPolicy retryPolicy;

    public final ApiCallback listener;

    /**
     * When null, the Volley request that wraps this call builds default headers from the format
     * instead.
     */
    public final Map headers;
    public final UrlSigner urlSigner;

    public ApiRequest(int method, REQUEST_TYPE type, REQUEST_FORMAT format,
                      String url, Map queryParams,
                      Map bodyParams, JSONObject payload,
                      int requestId, String tag, RetryPolicy retryPolicy,
                      ApiCallback callback, Map headers, UrlSigner signer) {
        this.method = method;
        this.type = type;
        this.format = format;

        this.url = url;
        if (queryParams != null) {
            this.queryParams = queryParams;
        } else {
            this.queryParams = new HashMap();
        }

        this.bodyParams = bodyParams;
        this.payload = payload;

        this.requestId = requestId;
        this.tag = TextUtils.isEmpty(tag) ? CNetwork.DEFAULT_TAG : tag;
        if (retryPolicy == null) {
            AppLog.logDebug("Using the default retry policy");
        }
        // The default allows a 7000 ms initial timeout and 2 retries with Volley's standard
        // backoff multiplier.
        this.retryPolicy =
                (retryPolicy == null) ? new DefaultRetryPolicy(7000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) : retryPolicy;
        this.listener = callback;

        this.headers = headers;
        this.urlSigner = signer;
    }

    /**
     * Updates access_token in this request
     *
     * @param token Access token
     * @return Boolean
     */
    public boolean setAccessToken(String token) {
        boolean result = false;
        if (TextUtils.isEmpty(token)) {
            AppLog.logError("invalid access token");
        } else if (queryParams != null && queryParams.containsKey("access_token")) {
            queryParams.put("access_token", token);
            result = true;
        } else {
            AppLog.logError("invalid query parameters");
        }
        return result;
    }
}
