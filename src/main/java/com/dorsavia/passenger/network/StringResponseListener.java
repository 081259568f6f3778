/*
 * Delivers a successful string response. It marks the request done, parses the text into a
 * JSONObject, and sends the resulting event to the request's callback or, when none is set, to the
 * default EventBus.
 */
package com.dorsavia.passenger.network;

import com.android.volley.Response;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;

final class StringResponseListener implements Response.Listener {
    final ApiRequest request;

    StringResponseListener(ApiRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(Object stringData) {
        deliver((String) stringData);
    }

    public void deliver(String response) {
        AppLog.logDebug(request.type + " request " + request.requestId +
                " successful to url " + request.url + ", response:\n" + response);
        // This is called before parsing, so the request counts as finished even when the body
        // turns out not to be JSON.
        AppController.getInstance().onRequestDone(request.requestId);

        RequestResultEvent event;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            event = new RequestResultEvent(
                    request.requestId,
                    HttpURLConnection.HTTP_OK,
                    request.type,
                    jsonResponse);
        } catch (JSONException e) {
            String log = "error in converting response to JSONObject, requestId = " +
                    request.requestId + ", url = " + request.url;
            AppLog.logError(log);
            ErrorLogger.log(e, log);
            // A body that is not a JSON object still produces an event, with status -1 and no
            // data. A result is therefore delivered either way, and receivers must check for -1
            // and a null payload.
            event = new RequestResultEvent(
                    request.requestId,
                    -1,
                    request.type,
                    null);
        }

        if (request.listener != null) {
            request.listener.onRequestResult(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }
}
