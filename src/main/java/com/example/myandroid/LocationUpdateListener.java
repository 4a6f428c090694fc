/*
 * Copies location fixes and provider events into the shared CellTracker state, including the
 * static refLatitude and refLongitude. Each fix is filtered so a network fix cannot displace a
 * recent GPS fix. The accepted fix is rounded and optionally written to the GPS stream. It then
 * drives the display lines, base marker, cell row and auto-centering. GPS fixes that move less
 * than their accuracy may be dropped first, using prevLatitude, prevLongitude and smallMoveCount
 * carried between calls.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

final class LocationUpdateListener implements LocationListener {
    final CellTracker tracker;

    LocationUpdateListener(CellTracker tracker) {
        this.tracker = tracker;
    }

	public void onLocationChanged(Location loc) {
        String providerName = loc.getProvider();
        boolean fixProvider = (providerName.compareTo("gps") == 0);
        Bundle providerExtras = loc.getExtras();
        // Type and source are cleared on every fix, so a fix without extras never reports the
        // previous network type; travelState, gpsSatsUsed and wifiLocation change only when a
        // non-empty bundle arrives.
        tracker.networkLocationType = tracker.networkLocationSource = null;
        if (providerExtras != null) {
            if (providerExtras.size() > 0) {
                tracker.travelState = providerExtras.getString("travelState");
                if (tracker.travelState != null)
                    Log.i("onLocationChanged", "travelState " + tracker.travelState + " (Location Listener)");
                tracker.gpsSatsUsed = providerExtras.getInt("satellites");
                tracker.networkLocationType = providerExtras.getString("networkLocationType");
                tracker.networkLocationSource = providerExtras.getString("networkLocationSource");
                tracker.wifiLocation = (tracker.networkLocationType != null && (tracker.networkLocationType.compareTo("wifi") == 0));
            }
        } else if (CellTracker.debugEnabled)
            Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + providerName + " is NULL");
        
        tracker.nowMs = System.currentTimeMillis();
        // ignore non-GPS fixes arriving shortly after a GPS fix
        if (fixProvider || !tracker.gpsFix || tracker.nowMs >= tracker.lastGpsMs + 100 * 1000) {
            tracker.providerName = providerName;
            tracker.gpsFix = fixProvider;
            tracker.lastGpsMs = loc.getTime(); // UTC msecs
            CellTracker.refLatitude = loc.getLatitude();
            CellTracker.refLongitude = loc.getLongitude();
            // Rounds to six decimals through whole micro-degrees, e.g. 37.4219996 gives
            // 37421999.6, rounds to 37422000, then 37.422; 180 degrees is 180,000,000, within int
            // range.
            int microDegrees = (int) Math.round(CellTracker.refLatitude * 1E6d);
            CellTracker.refLatitude = microDegrees / 1E6;
            microDegrees = (int) Math.round(CellTracker.refLongitude * 1E6d);
            CellTracker.refLongitude = microDegrees / 1E6;
            // Only a GPS fix replaces the geo point; a network fix just seeds it when none exists.
            if (tracker.gpsFix || tracker.baseGeoPoint == null)
                tracker.baseGeoPoint = tracker.toGeoPoint(CellTracker.refLatitude, CellTracker.refLongitude);
            
            tracker.altitudeM = loc.getAltitude();
            tracker.accuracyM = loc.getAccuracy();
            tracker.speedMs = loc.getSpeed();
            tracker.bearingDeg = loc.getBearing();
            // Speed keeps three decimals and bearing one, e.g. 123.456 becomes 1234.56, rounds to
            // 1235, then 123.5.
            tracker.speedMs = (float) (Math.round(tracker.speedMs * 1000f) / 1000d); // meters/second
            tracker.bearingDeg = (float) (Math.round(tracker.bearingDeg * 10f) / 10d); // degrees
            if (tracker.gpsFix) {
                if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
                    String locString = "GPS LL " + tracker.lastGpsMs + " lat " + CellTracker.refLatitude + " lon " + CellTracker.refLongitude
                            + " alt " + tracker.altitudeM + " acc " + tracker.accuracyM + " vel " + tracker.speedMs + " bea " + tracker.bearingDeg;
                    tracker.writeGpsRow(locString + "\n");
                }
                // Zero previous coordinates mean no kept GPS fix yet, as after onProviderDisabled,
                // so the distance test is skipped.
                if (tracker.prevLatitude != 0.0 && tracker.prevLongitude != 0.0) {
                    tracker.baseDistance = CellTracker.distanceMeters(tracker.prevLatitude, tracker.prevLongitude, CellTracker.refLatitude, CellTracker.refLongitude);
                    // The count grows on every such move, but a return needs it below 8, a GPS
                    // previous fix and no known base, so at most eight in a row are dropped. A
                    // dropped fix has already set the position fields but keeps prevLatitude and
                    // prevLongitude, so distance stays measured from the last kept point.
                    if (tracker.baseDistance < tracker.accuracyM) {
                        // skip up to 8 moves smaller than the accuracy
                        if (tracker.smallMoveCount++ < 8 && tracker.lastGpsFix && !tracker.baseKnown)
                            return;
                    }
                }
                tracker.prevLatitude = CellTracker.refLatitude;
                tracker.prevLongitude = CellTracker.refLongitude;
                tracker.smallMoveCount = 0;
            } else if (CellTracker.debugEnabled) {
                String locValue = (tracker.networkLocationType == null) ? "NETWORK" : tracker.networkLocationType.toUpperCase(Locale.US);
                // dT is fix time minus wall-clock now, so it is negative for a fix reported after
                // it was taken.
                locValue += " " + CellTracker.refLatitude + " " + CellTracker.refLongitude + " R " + tracker.accuracyM + " dT " + (tracker.lastGpsMs - tracker.nowMs);
                Log.i("onLocationChanged", locValue + " (Location Listener)");
            }
            // Set after the small-move test so that test sees whether the previous accepted fix
            // was GPS.
            tracker.lastGpsFix = tracker.gpsFix;
            tracker.updateLine4(true);
            tracker.updateLine5(true);
            tracker.updateLine1(false, tracker.radioType);
            if (tracker.baseKnown) {
                if (CellTracker.debugEnabled)
                    Log.i("onLocationChanged", "bsLat/bsLon " + tracker.bsLatitude + " " + tracker.bsLongitude);
                tracker.updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
            }
            tracker.updateBaseMarker(tracker.baseKnown, tracker.sectorDigit);
            if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
                WriteReason writeReason;
                if (tracker.gpsFix)
                    writeReason = WriteReason.GPS;
                else {
                    if (tracker.wifiLocation)
                        writeReason = WriteReason.WIFI;
                    else
                        writeReason = WriteReason.NETWORK;
                }
                tracker.writeCellRow(writeReason);
            }
            if (tracker.autoCenter)
                tracker.centerOnBase(false);
        } else if (CellTracker.debugEnabled) {
            Log.v("onLocationChanged", "Ignoring location update soon after update");
        }
            
    }
 
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (CellTracker.debugEnabled)
            Log.i("onStatusChanged", provider + " status: " + tracker.serviceStateName(status) + " " + status);
    }
 
    public void onProviderEnabled(String provider) {
        if (CellTracker.debugEnabled)
            Log.i("onProviderEnabled", provider + " enabled");
    }
 
    public void onProviderDisabled(String provider) {
        if (CellTracker.debugEnabled)
            Log.i("onProviderDisabled", provider + " disabled");
        // With lastGpsMs at 0 the next fix of any provider passes the 100 s filter, and zeroed
        // previous coordinates disable the small-move test until a GPS fix is kept.
        tracker.providerName = "none";
        CellTracker.refLatitude = CellTracker.refLongitude = tracker.altitudeM = 0;
        tracker.prevLatitude = tracker.prevLongitude = 0;
        tracker.accuracyM = tracker.speedMs = tracker.bearingDeg = 0;
        tracker.lastGpsMs = 0;
        tracker.fixCount = 0;
    }
    
}
