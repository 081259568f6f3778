// Stand-in for Crashlytics Answers 1.x (not served by any registry): keeps the latest events in memory and logs them.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final int KEPT_EVENTS = 200;
    private static final Answers INSTANCE = new Answers();
    private final List<String> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logEvent(String eventName, EventAttributes attributes) {
        String event = eventName + " " + attributes;
        synchronized (events) {
            events.add(event);
            if (events.size() > KEPT_EVENTS) events.remove(0);
        }
        Log.i("Answers", event);
    }

    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
