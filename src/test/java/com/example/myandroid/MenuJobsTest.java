/*
 * Clicks options menu items through clickMenu, the way the window would. It checks their effect on
 * the logs, the map, the location requests, the preferences and the static switches.
 * optionsByMenuId does the same through onOptionsItemSelected, using MenuId ordinals as item ids.
 * Tests that compare log files call nextSecond first. Exit tests run inside assertExits.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationRequest;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;

public class MenuJobsTest extends AppHarness {
    @Test
    public void saveClosesTheLogsAndOpensNewOnes() throws Exception {
        launch(true);
        File oldCell = newestFile("cell");
        // Without the wait, the log opened by save could share the old log's name, and newestFile
        // could not tell the two apart.
        nextSecond();
        clickMenu("menuSave");
        // Save writes a SAVE row into the old log before closing it.
        assertTrue(read(oldCell).contains(",SAVE,"));
        // The GPS log had no lines when it was saved, hence "with 0 lines".
        assertTrue(lastToast(), lastToast().matches("Saved: .*/CellTracker/gps/gps_\\d{8}_\\d{6}\\.csv with 0 lines"));
        File newCell = newestFile("cell");
        assertNotEquals(oldCell, newCell);
        // The new cell log holds only its header.
        assertEquals(1, read(newCell).split("\n").length);
        assertNotNull(app.gpsStream);
    }

    @Test
    public void logSwitchesOpenAndCloseTheirFiles() throws Exception {
        launch(true);
        clickMenu("menuCell");
        // menuCell toggles the cell log, and the first click closes it.
        assertNull(app.cellStream);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 56781));
        // With the cell log off, a cell change writes no BASE row.
        assertEquals(0, rows("BASE").length);
        nextSecond();
        clickMenu("menuCell");
        assertNotNull(app.cellStream);
        assertTrue("the new log has its header", cellLog().startsWith("id,source,"));

        clickMenu("menuNmea");
        clickMenu("menuGps");
        // GPS and NMEA logging share one file, which stays open while either switch is on.
        assertNotNull("NMEA still writes the shared file", app.gpsStream);
        clickMenu("menuNmea");
        assertNull("both off closes it", app.gpsStream);
        clickMenu("menuGps");
        assertNotNull(app.gpsStream);
    }

    @Test
    public void mapAndTrackingChoices() throws Exception {
        launch(true);
        clickMenu("menuSatellite");
        // One click turns satellite view off, so the map starts in satellite view.
        assertFalse(mapView().isSatellite());
        fix("gps", 47.6205, -122.3493, 10);
        clickMenu("menuCenter");
        assertFalse(app.autoCenter);
        fix("gps", 48.0, -122.0, 10);
        assertEquals("no longer follows", 47620500, mapView().getMapCenter().getLatitudeE6());
        clickMenu("menuCenter");
        // Turning centring back on moves the map at once to the last location, 48.0.
        assertEquals("centres on the tracked point", 48000000, mapView().getMapCenter().getLatitudeE6());

        clickMenu("menuLargeStep");
        clickMenu("menuLongTime");
        List<LocationRequest> requests = locations().getLocationRequests("gps");
        LocationRequest last = requests.get(requests.size() - 1);
        // Large step and long time give a 100 m minimum distance and a 10 s interval on the newest
        // request.
        assertEquals(100f, last.getMinUpdateDistanceMeters(), 0f);
        assertEquals(10000, last.getIntervalMillis());

        clickMenu("menuAirplane");
        // The airplane item opens the system settings page; it does not change the mode itself.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        clickMenu("menuVersion");
        assertEquals("Version 2.2.412 (412)  (release)", lastToast());
    }

    @Test
    public void debugTracesCellEventsInTheCellLog() throws Exception {
        launch(true);
        clickMenu("menuDebug");
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 56781));
        // In debug mode, trace lines beginning with // are written into the cell log itself.
        assertTrue(cellLog().contains("// (GSM) onCellLocationChanged "));
    }

    @Test
    public void flushHidesTheActionBarAndLine1BringsItBack() throws Exception {
        launch(true);
        assertTrue(app.getActionBar().isShowing());
        clickMenu("menuFlush");
        assertFalse(app.getActionBar().isShowing());
        app.findViewById(id("txt_message_1")).performLongClick();
        idleFor(1);
        assertTrue(app.getActionBar().isShowing());
    }

    @Test
    public void exitWritesExitRowClosesLogsAndEnds() throws Exception {
        launch(true);
        clickMenu("menuSatellite");
        // Satellite view is turned off first, so the stored preference shows that exit saves the
        // setting.
        assertExits(() -> clickMenu("menuExit"));
        String[] all = cellLog().split("\n");
        assertTrue(all[all.length - 1].contains(",EXIT,"));
        assertNull(app.cellStream);
        assertNull(app.gpsStream);
        // The default in the read is true, so a false result proves exit stored the value.
        assertFalse(app.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", true));
    }

    @Test
    public void settingsAreKeptAcrossPauseAndRecreate() throws Exception {
        launch(true);
        clickMenu("menuLongTime");
        clickMenu("menuSound");
        controller.pause();
        // Pause stores the switches in the activity's preferences.
        assertTrue(app.getPreferences(Context.MODE_PRIVATE).getBoolean("LongTime", false));
        // Changed behind the app's back, so only the read on resume can set it true again.
        CellTracker.soundEnabled = false;
        controller.resume();
        assertTrue("read back on resume", CellTracker.soundEnabled);

        clickMenu("menuGps");
        clickMenu("menuNmea");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Set opposite to the saved values, so the asserts show that create restores them from the
        // bundle.
        CellTracker.gpsWriteEnabled = true;
        CellTracker.nmeaWriteEnabled = false;
        Robolectric.buildActivity(CellTracker.class).create(state);
        // Cleared again, as launch does after setup.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertFalse(CellTracker.gpsWriteEnabled);
        assertTrue(CellTracker.nmeaWriteEnabled);
    }

    @Test
    public void optionsByMenuId() throws Exception {
        launch(true);
        nextSecond();
        // The ordinal serves as the item id, ISAVE being 1.
        assertTrue(app.onOptionsItemSelected(new RoboMenuItem(MenuId.ISAVE.ordinal())));
        assertTrue(lastToast(), lastToast().startsWith("Saved: "));
        // 999 maps to IUNKNOWN, and the superclass answers false.
        assertFalse("an unknown id goes to the superclass", app.onOptionsItemSelected(new RoboMenuItem(999)));

        app.onOptionsItemSelected(new RoboMenuItem(MenuId.IMAPVIEW.ordinal()));
        assertFalse(mapView().isSatellite());
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ISATELLITE.ordinal()));
        assertTrue(mapView().isSatellite());
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.IDONTCENTER.ordinal()));
        assertFalse(app.autoCenter);
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ICENTERVIEW.ordinal()));
        assertTrue(app.autoCenter);
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ILARGESTEP.ordinal()));
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ILONGTIME.ordinal()));
        // This time the network provider's requests are checked.
        List<LocationRequest> requests = locations().getLocationRequests("network");
        assertEquals(100f, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0f);
        assertEquals(10000, requests.get(requests.size() - 1).getIntervalMillis());
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ISMALLSTEP.ordinal()));
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.ISHORTTIME.ordinal()));
        requests = locations().getLocationRequests("network");
        // Small step and short time give 20 m and a 2 s interval.
        assertEquals(20f, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0f);
        assertEquals(2000, requests.get(requests.size() - 1).getIntervalMillis());
        app.onOptionsItemSelected(new RoboMenuItem(MenuId.IVERSION.ordinal()));
        assertEquals("Version 2.2.412 (412)  (release)", lastToast());
        assertExits(() -> app.onOptionsItemSelected(new RoboMenuItem(MenuId.IEXIT.ordinal())));
        // Exit writes an EXIT row before the trapped exit.
        assertTrue(rows("EXIT").length > 0);
    }
}
