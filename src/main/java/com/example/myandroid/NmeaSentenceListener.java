/*
 * Copies each NMEA sentence, prefixed with "NMEA" and its timestamp and with carriage returns
 * turned into spaces, to the GPS stream when NMEA logging is on.
 */
package com.example.myandroid;

import android.location.GpsStatus;

final class NmeaSentenceListener implements GpsStatus.NmeaListener {
    final CellTracker tracker;

    NmeaSentenceListener(CellTracker tracker) {
        this.tracker = tracker;
    }   

    public void onNmeaReceived(long timestamp, String nmea) {
        if (CellTracker.nmeaWriteEnabled && tracker.gpsStream != null) {
            String sentence = "NMEA " + timestamp + " " + nmea;
            tracker.writeGpsRow(sentence.replace('\r', ' '));
        }
    }

}
