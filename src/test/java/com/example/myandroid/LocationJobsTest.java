package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.os.Bundle;

import org.junit.Test;

public class LocationJobsTest extends AppHarness {
    @Test
    public void gpsFixShowsOnLines4And5AndIsLoggedAndFollowed() throws Exception {
        launch(true);
        fix("gps", 47.6205, -122.3493, 10);
        assertTrue(line(4), line(4).startsWith("GPS 47.62050 -122.34930"));
        assertTrue(line(5), line(5).startsWith("R  10"));
        assertTrue(gpsLog().contains("GPS LL "));
        assertTrue(gpsLog().contains(" lat 47.6205 lon -122.3493 "));
        assertEquals(1, rows("GPS").length);
        // The map follows a GPS location: 47.6205 degrees becomes 47620500 microdegrees.
        assertEquals(47620500, mapView().getMapCenter().getLatitudeE6());
        assertEquals(-122349300, mapView().getMapCenter().getLongitudeE6());
    }

    @Test
    public void networkFixesYieldToARecentGpsFix() throws Exception {
        launch(true);
        fix("network", 47.0, -122.0, 500);
        assertTrue(line(4), line(4).startsWith("NETWORK 47.00000"));
        // One NETWORK row for the first network location.
        assertEquals(1, rows("NETWORK").length);
        fix("gps", 47.6205, -122.3493, 10);
        fix("network", 47.1, -122.1, 500);
        assertTrue("ignored within 100 s of a GPS fix", line(4).startsWith("GPS 47.62050"));
        assertEquals(1, rows("NETWORK").length);

        // Moving lastGpsMs back 101 s ages the GPS location past the 100 s window without waiting.
        app.lastGpsMs -= 101 * 1000;
        Bundle extras = new Bundle();
        extras.putString("networkLocationType", "wifi");
        android.location.Location wifi = new android.location.Location("network");
        wifi.setLatitude(47.2);
        wifi.setLongitude(-122.2);
        wifi.setAccuracy(30);
        wifi.setExtras(extras);
        deliver(wifi);
        assertTrue(line(4), line(4).startsWith("NETWORK 47.20000"));
        assertEquals(1, rows("WIFI").length);
    }

    @Test
    public void smallMovesInsideTheAccuracyAreSkippedAndDisablingClears() throws Exception {
        launch(true);
        fix("gps", 47.6205, -122.3493, 50);
        fix("gps", 47.6208, -122.3493, 50); // about 33 m
        // 33 m is inside the 50 m accuracy, so no second row is written.
        assertEquals(1, rows("GPS").length);
        fix("gps", 47.6305, -122.3493, 50); // about 1.1 km
        // 1.1 km is outside it, so a second row is written.
        assertEquals(2, rows("GPS").length);

        locations().setProviderEnabled("gps", false);
        idle();
        // Turning off the only active provider clears the reference latitude to 0 and sets the
        // provider name to none.
        assertEquals(0.0, CellTracker.refLatitude, 0.0);
        assertEquals("none", app.providerName);
        locations().setProviderEnabled("gps", true);
        fix("gps", 47.6307, -122.3493, 50);
        assertEquals("the first fix after a disable is kept", 3, rows("GPS").length);
    }

    @Test
    public void gpsStatusIsLoggedAndCountedOnLine5() throws Exception {
        launch(true);
        fix("gps", 47.6205, -122.3493, 10);
        // The started event is logged as its own line before any satellite list.
        locations().simulateGnssStatusStarted();
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 32.5f, 45f, 120f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 25f, 5f, 7f, true, false, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 20, 11f, 60f, 300f, false, true, false, false, 0, false, 0)
                .build();
        locations().simulateGnssStatus(status);
        String log = gpsLog();
        assertTrue(log, log.contains("GPS SL STARTED\n"));
        assertTrue(log, log.contains("GPS SL List of 3 satellites (2 used in fix):\n"));
        assertTrue(log, log.contains("GPS PR  5 A=Y E=Y U=Y SNR 32.5 azi 120.0 ele 45.0\n"));
        assertTrue(log, log.contains("GPS PR 12 A=N E=Y U=Y SNR 25 azi   7.0 ele  5.0\n"));
        assertTrue(line(5), line(5).startsWith("R  10 Sat 2/3"));
    }

    @Test
    public void nmeaSentencesAreLoggedWithNmeaLoggingOn() throws Exception {
        launch(true);
        clickMenu("menuNmea");
        // The pause and resume register the listeners again, so the NMEA switch set from the menu
        // is in force when the sentence arrives.
        controller.pause().resume();
        locations().simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n", 1700000000000L);
        // The logged line is NMEA, the timestamp, and the sentence with its CR LF removed,
        // followed by a space.
        assertTrue(gpsLog(), gpsLog().contains("NMEA 1700000000000 $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47 \n"));
    }
}
