package com.dorsavia.passenger.network;

import com.dorsavia.passenger.event.RequestResultEvent;

/**
 * Receives the result of an API request (on the main thread, from the Volley listeners).
 */
public abstract class ApiCallback {

    /**
     * Called by the network layer with the result of the request.
     */
    public void onRequestResult(RequestResultEvent event) {
        // Every result passes through here on its way to onResponse, so overriding this method
        // intercepts all of them.
        onResponse(event);
    }

    protected abstract void onResponse(RequestResultEvent event);
}
