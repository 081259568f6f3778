/*
 * Adapts an ApiRequest to Volley's JSON object request. It supplies the body, headers and
 * parameters from the ApiRequest, and logs timing and non-200 answers. It also reports each
 * response to analytics before Volley's JSON parsing runs.
 */
package com.dorsavia.passenger.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

import brimedor.AppLog;

final class JsonApiRequest extends JsonObjectRequest {
    final ApiRequest request;

    JsonApiRequest(int method,
                   String url,
                   JSONObject jsonRequest,
                   Response.Listener listener,
                   Response.ErrorListener errorListener,
                   ApiRequest apiRequest) {
        // An explicit payload wins. Without one, bodyParams become the JSON body, and with neither
        // the request is sent without a body.
        super(method, url, jsonRequest == null && apiRequest.bodyParams != null ? new JSONObject(apiRequest.bodyParams)
                : jsonRequest, listener, errorListener);
        this.request = apiRequest;
    }

    @Override
    public Map getHeaders() {
        Map result;
        if (request.headers == null) {
            AppLog.logDebug("using default headers");
            // Default headers for the JSON format include Content-Type application/json. Custom
            // headers are used exactly as given, with nothing added.
            result = RequestFactory.buildHeaders(request.format);
        } else {
            result = request.headers;
        }
        return result;
    }

    @Override
    protected Map getParams() {
        return request.bodyParams;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        AppLog.logDebug(response.networkTimeMs + " ms to " + request.url);
        if (response == null) {
            AppLog.logInfo("Error, response object == null ");
        } else if (response.statusCode != HttpURLConnection.HTTP_OK) {
            AppLog.logInfo("Error, statusCode = " +
                    response.statusCode + ", response.data = " + new String(response.data));
        }

        // This runs for every response that reaches parsing, before the JSON is parsed, so a body
        // that later fails to parse is still reported with its status code.
        RequestFactory.reportRequest(request, response.statusCode);

        return super.parseNetworkResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        AppLog.logDebug(volleyError.getNetworkTimeMs() + " ms to " + request.url);
        return volleyError;
    }
}
