/*
 * Handles a failed Volley call for one ApiRequest by wrapping the status code and any JSON error
 * body in a RequestResultEvent. It then either hands the event to AppController for a retry with a
 * new token, or marks the request done and delivers the event. Unauthorised answers lead to the
 * retry. Every other failure goes to the request's callback, or is posted on the default EventBus
 * when there is none.
 */
package com.dorsavia.passenger.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.event.RequestResultEvent;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import brimedor.AppLog;

final class ErrorListener implements Response.ErrorListener {
    final ApiRequest request;

    ErrorListener(ApiRequest request) {
        this.request = request;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        boolean tryAgain;

        int statusCode = RequestFactory.statusCodeOf(volleyError);
        String errorBody = RequestFactory.errorBody(volleyError);

        RequestResultEvent event = new RequestResultEvent(
                request.requestId,
                statusCode,
                request.type,
                RequestFactory.parseJson(errorBody));

        if (request.type == REQUEST_TYPE.PAPI_REFRESH_AUTH_TOKENS) {
            // a failed token refresh is never retried
            tryAgain = false;
        } else if (statusCode == -1) {
            String error = volleyError.getMessage();
            tryAgain = (error != null && error.contains("No authentication challenges found"));
        } else {
            tryAgain = (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        // On the retry path, onRequestDone is not called here and no event is delivered, so
        // neither the callback nor the bus sees this failure.
        if (tryAgain) {
            if (request.type.acceptsFleetAccessToken()) {
                AppLog.logDebug("Trying to get fleet access token, requestId = " + request.requestId);
                AppController.getInstance().retryWithFleetToken(event);
            } else {
                AppLog.logDebug("Trying to refresh user access token, requestId = " +
                        request.requestId);
                AppController.getInstance().retryWithUserToken(event);
            }
        } else {
            AppController.getInstance().onRequestDone(request.requestId);
            if (request.listener != null) {
                request.listener.onRequestResult(event);
            } else {
                EventBus.getDefault().post(event);
            }
        }
    }
}
