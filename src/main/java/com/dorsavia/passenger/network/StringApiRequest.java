/*
 * Adapts an ApiRequest to Volley's string request. It takes headers and form body parameters from
 * the ApiRequest, and logs timing and the body of non-200 answers. Decoding is left to
 * StringRequest, and StringResponseListener then parses the resulting text.
 */
package com.dorsavia.passenger.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.util.Map;

import brimedor.AppLog;

final class StringApiRequest extends StringRequest {
    final ApiRequest request;

    StringApiRequest(int method,
                     String url,
                     Response.Listener listener,
                     Response.ErrorListener errorListener,
                     ApiRequest apiRequest) {
        super(method, url, listener, errorListener);
        this.request = apiRequest;
    }

    @Override
    public Map getHeaders() {
        Map result;

        if (request.headers == null) {
            // RequestFactory builds this class only for non-JSON formats, so the default headers
            // carry User-Agent and Accept but no Content-Type.
            result = RequestFactory.buildHeaders(request.format);
        } else {
            AppLog.logDebug("using customized headers");
            result = request.headers;
        }
        return result;
    }

    @Override
    protected Map getParams() {
        // Volley form-encodes this map into the body; a null or empty map sends no body.
        return request.bodyParams;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        AppLog.logDebug(response.networkTimeMs + " ms to " + request.url);
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            AppLog.logInfo("Error, response.data = " + new String(response.data));
        }
        // Unlike the JSON variant, responses here are not reported to analytics.
        return super.parseNetworkResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        AppLog.logDebug(volleyError.getNetworkTimeMs() + " ms to " + request.url);
        return volleyError;
    }
}
