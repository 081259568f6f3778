package com.dorsavia.passenger.model;

/**
 * A message shown to the user.
 */
public class AlertMessage {
    private final String title;
    private final String message;
    private final boolean error;
    /**
     * Milliseconds as given; -1 means no auto-hide. The error alerts in the booking and login code
     * pass 7000.
     */
    private final int duration;
    private final int requestId;

    /**
     * @param title      may be null
     * @param error      true for errors and warnings, false for success and info
     * @param durationMs display time, -1 for no auto-hide
     * @param requestId  the request the message is about, -1 for none
     */
    public AlertMessage(String title, String message, boolean error, int durationMs, int requestId) {
        this.title = title;
        this.message = message;
        this.error = error;
        this.duration = durationMs;
        this.requestId = requestId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }

    public int getDuration() {
        return duration;
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        // A null title prints as "null".
        return (error ? "error: " : "info: ") + title + " / " + message;
    }
}
