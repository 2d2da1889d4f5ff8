package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yandex.metrica.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppMetrica analytics SDK (the service is not reachable here): sends nothing,
 * logs each report and keeps the events in memory, where getReportedEvents reads them.
 */
public final class YandexMetrica {
    private static final String TAG = "AppMetricaStandIn";

    private static final List<Event> EVENTS = new ArrayList<>();

    /** One reportEvent call: the event name and its parameters (empty when none). */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate, key " + config.getApiKey());
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto-tracking on");
    }

    public static void reportEvent(String name) {
        record(new Event(name, Collections.emptyMap()));
    }

    public static void reportEvent(String name, Map<String, Object> params) {
        record(new Event(name, Collections.unmodifiableMap(params)));
    }

    public static void reportUserProfile(UserProfile profile) {
        Log.i(TAG, "profile " + profile);
    }

    /** The events reported so far, oldest first. */
    public static List<Event> getReportedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    private static void record(Event event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        Log.i(TAG, "event " + event);
    }
}
