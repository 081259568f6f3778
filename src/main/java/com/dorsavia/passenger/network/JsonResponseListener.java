/*
 * Delivers a successful JSON response. It marks the request done in AppController, wraps the
 * JSONObject in an event, and hands it to the request's callback or, when none is set, to the
 * default EventBus.
 */
package com.dorsavia.passenger.network;

import com.android.volley.Response;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.event.RequestResultEvent;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import brimedor.AppLog;

final class JsonResponseListener implements Response.Listener {
    final ApiRequest request;

    JsonResponseListener(ApiRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(Object jsonData) {
        deliver((JSONObject) jsonData);
    }

    public void deliver(JSONObject response) {
        AppLog.logDebug(request.type + " request " + request.requestId +
                " successful to url " + request.url + ", response:\n" + response.toString());
        AppController.getInstance().onRequestDone(request.requestId);
        // The status is fixed at 200 rather than taken from the actual response.
        RequestResultEvent event = new RequestResultEvent(
                request.requestId,
                HttpURLConnection.HTTP_OK,
                request.type,
                response);
        // Callback and bus are exclusive: bus subscribers never see the results of requests that
        // carry a callback.
        if (request.listener != null) {
            request.listener.onRequestResult(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }
}
