package com.dorsavia.passenger.event;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.util.ErrorLogger;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;

/**
 * Result of a network request, posted on the event bus.
 */
public class RequestResultEvent {
	
	public RequestResultEvent(int requestId, int statusCode, REQUEST_TYPE requestType, JSONObject response) {
		super();
		this.requestId = requestId;
		this.statusCode = statusCode;
		this.requestType = requestType;
		this.response = response;
	}

	public final int requestId;
	public final int statusCode;
	public final REQUEST_TYPE requestType;
	public final JSONObject response;
	
	/**
	 * Checks if the event is error one. This is based on the status code and the status JSON field:
	 * <ul>
	 * <li>Status code must be 200 for the request not to be processed as an error</li>
	 * <li>If the status JSON field is found, its value (case insensitive) must be the "OK" string</li>
	 * </ul>
	 */
	public boolean isError() {
		// Starts as an error, so any non-200 status or a null response counts as an error.
		boolean isError = true;
		if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
			if (response.has("status")) {
				String status = response.optString("status", 
						"UNEXPECTED_FIELD_CONTENT_ERROR").toUpperCase();
				isError = !status.equals("OK");
				if (isError) {
					AppLog.logInfo("Error in the request, status string: "+status);
				}
			} else {
				// A 200 response with no status field counts as success.
				isError = false;
				AppLog.logWarning("non-standard response ignored, response json doesn't contain status field");
			}
		}
		return isError;
	}

	/**
	 * Returns null when there is no response or no "message" object; the failure is logged, not
	 * thrown.
	 */
	public JSONObject getMessageObject() {
		JSONObject msg = null;
		if (response != null) {
			try {
				msg = response.getJSONObject("message");
			} catch (JSONException e) {
				AppLog.logError("Wasn't able to pick message from the error body");
				ErrorLogger.log(e, "Wasn't able to pick message from the error body");
			}
		}
		return msg;
	}
	
	/**
	 * Falls back to defaultText when the message object or its "text" field is missing or empty,
	 * so a caller always gets its default at worst.
	 */
	public String getErrorTextOr(String defaultText) {
		String errorText = null;
		JSONObject errMsg = getMessageObject();
		if (errMsg != null) {
			try {
				errorText = errMsg.getString("text");
			} catch (JSONException e) {
				AppLog.logError("text field was missing");
				ErrorLogger.log(e, "text field was missing");
			}
		}
		if (TextUtils.isEmpty(errorText)) {
			errorText = defaultText;
		}
		return errorText;
	}
}
