/*
 * Checks RequestResultEvent's error rule and error text against the API's response envelope.
 * Events are built with a fixed id and request type, so only the status code and body vary. An
 * event is ok only for HTTP 200 with a status of OK in any letter case, or with no status field. A
 * null status, any other status, a missing body or a non-200 code such as 403 or -1 is an error.
 */
package com.dorsavia.passenger.event;

import android.app.Application;

import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * RequestResultEvent.isError and getErrorTextOr on the API's envelope.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestResultEventTest {

    private static RequestResultEvent event(int status, String body) throws Exception {
        // A null body string gives a null JSON object, which is the case for the missing-body
        // checks.
        return new RequestResultEvent(7, status, REQUEST_TYPE.PAPI_AUTH, body == null ? null : new JSONObject(body));
    }

    @Test
    public void okOnlyForStatus200WithOkOrNoStatusField() throws Exception {
        assertFalse(event(200, "{\"status\":\"OK\"}").isError());
        assertFalse(event(200, "{\"status\":\"ok\",\"access_token\":\"t\"}").isError());
        assertFalse(event(200, "{\"cards\":[]}").isError());
        assertTrue(event(200, "{\"status\":\"ZERO_RESULTS\"}").isError());
        assertTrue(event(200, "{\"status\":null}").isError());
        assertTrue(event(200, null).isError());
        assertTrue(event(403, "{\"status\":\"OK\"}").isError());
        assertTrue(event(-1, null).isError());
    }

    @Test
    public void errorTextComesFromTheErrorBodyElseTheDefault() throws Exception {
        // The text comes only from message.text when it is a non-empty string. An empty message
        // object, an empty text, a plain string message or no body all fall back to the default,
        // and so does an ok response without a message.
        String body = "{\"status\":\"ERROR\",\"message\":{\"text\":\"Wrong email or password\"}}";
        assertEquals("Wrong email or password", event(403, body).getErrorTextOr("default"));
        assertEquals("default", event(200, "{\"status\":\"OK\"}").getErrorTextOr("default"));
        assertEquals("default", event(400, "{\"status\":\"ERROR\",\"message\":{}}").getErrorTextOr("default"));
        assertEquals("default", event(400, "{\"message\":{\"text\":\"\"}}").getErrorTextOr("default"));
        assertEquals("default", event(400, "{\"message\":\"plain\"}").getErrorTextOr("default"));
        assertEquals("default", event(-1, null).getErrorTextOr("default"));
    }
}
