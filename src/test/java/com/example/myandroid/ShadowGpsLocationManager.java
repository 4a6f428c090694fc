/*
 * Restores the older GpsStatus.Listener and GpsStatus.NmeaListener calls. Each listener is wrapped
 * in a GnssStatus.Callback or an OnNmeaMessageListener, and the wrapper is registered through the
 * newer Robolectric API. Each map ties a listener to its wrapper, so that removal can unregister
 * that same object. The GPS wrapper records the last satellite status and the first-fix time,
 * which getGpsStatus reports.
 */
package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the GpsStatus and GpsStatus.NmeaListener APIs as the platform does for an app that targets
 * SDK 29, on top of Robolectric's GnssStatus and NMEA support (simulateGnssStatus...,
 * simulateNmeaMessage), which refuses them at SDK 35.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsCallbacks = new HashMap<>();
    private final Map<GpsStatus.NmeaListener, OnNmeaMessageListener> nmeaCallbacks = new HashMap<>();
    /**
     * Starts as an empty status, so getGpsStatus before any update reports no satellites.
     */
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    /**
     * Stays 0 until onFirstFix reports a time.
     */
    private int timeToFirstFix = 0;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        gpsCallbacks.put(listener, callback);
        // Runnable::run delivers each callback synchronously, on the thread that simulates the
        // GNSS event.
        return registerGnssStatusCallback(Runnable::run, callback);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        // A listener that was never added removes nothing.
        GnssStatus.Callback callback = gpsCallbacks.remove(listener);
        if (callback != null) unregisterGnssStatusCallback(callback);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Ignores the passed status and builds a new one on every call.
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        // Swaps the argument order: the new listener gets the message and then the timestamp, the
        // old one the timestamp and then the message.
        OnNmeaMessageListener callback = (message, timestamp) -> listener.onNmeaReceived(timestamp, message);
        nmeaCallbacks.put(listener, callback);
        // Resolves to the inherited Executor overload, not back to this method.
        return addNmeaListener(Runnable::run, callback);
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        OnNmeaMessageListener callback = nmeaCallbacks.remove(listener);
        if (callback != null) removeNmeaListener(callback);
    }
}
