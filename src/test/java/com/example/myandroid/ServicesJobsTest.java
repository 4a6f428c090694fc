package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.google.android.maps.Overlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ServicesJobsTest extends AppHarness {
    /**
     * True when any map overlay is a SectorOverlay, the circle expected after a lookup answer.
     */
    boolean hasCircle() {
        for (Overlay overlay : mapView().getOverlays()) if (overlay instanceof SectorOverlay) return true;
        return false;
    }

    @Test
    public void lookupAnswerShowsOnLine7AndTheMap() throws Exception {
        launch(true);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 56781));
        assertTrue(awaitLine(7, "MMAP 47.62050 -122.34930 s 850"), line(7).startsWith("MMAP 47.62050 -122.34930 s 850"));
        assertNotNull(marker("MMAP 1234:56781"));
        assertTrue(hasCircle());
        String[] mmapRows = rows("MMAP");
        assertEquals(1, mmapRows.length);
        String[] columns = mmapRows[0].split(",", -1);
        assertEquals("47.6205", columns[43]);
        assertEquals("-122.3493", columns[44]);
    }

    @Test
    public void unknownCellIsNotFound() throws Exception {
        launch(true);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 5678));
        assertTrue(awaitLine(7, "NOT FOUND"), line(7).startsWith("MMAP NOT FOUND for 260:1234:5678"));
        assertNull(marker("MMAP"));
        assertFalse(hasCircle());
    }

    @Test
    public void invalidIdIsNotSent() throws Exception {
        launch(true);
        server.stop();
        telephony.setCellLocation(TelephonyJobsTest.gsm(65535, 56781));
        assertTrue(line(7), line(7).startsWith("MMAP IDLE for 260:65535:56781"));
        // Gives a background request time to fail before the main looper is idled.
        Thread.sleep(200);
        idle();
        assertTrue("no request went out", line(7).startsWith("MMAP IDLE"));
    }

    @Test
    public void serviceDownIsAnIoError() throws Exception {
        launch(true);
        server.stop();
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 56781));
        assertTrue(awaitLine(7, "I/O EXP"), line(7).startsWith("MMAP I/O EXP for 260:1234:56781"));
    }

    @Test
    public void line8ShowsTheLocalAndPublicAddress() throws Exception {
        launch(true);
        assertTrue(awaitLine(8, " 127.0.0.1"), line(8).matches("IP \\S* 127\\.0\\.0\\.1 ."));

        // A second server on a free loopback port answers /ip with status 200 and no body, then
        // counts down the latch.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CountDownLatch answered = new CountDownLatch(1);
        empty.createContext("/ip", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            answered.countDown();
        });
        empty.start();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception on the app's background thread reaches this handler instead of ending the
        // run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        app.ipCheckUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/ip";
        app.updateIpInfo();
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Waits after the answer so the app's thread can handle the empty body before the
        // handler's result is checked.
        Thread.sleep(300);
        empty.stop(0);
        assertNull("an empty answer is no crash", crash.get());
    }

    /**
     * Builds a battery broadcast with the level out of scale, the voltage in millivolts and the
     * temperature in tenths of a degree Celsius.
     */
    static Intent battery(int level, int scale, int millivolts, int tenthsC, int plugged, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health);
    }

    @Test
    public void deviceStateBroadcastsAreShown() throws Exception {
        launch(true);
        app.sendBroadcast(battery(85, 100, 4100, 300, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_HEALTH_GOOD));
        idle();
        assertTrue(line(9), line(9).startsWith("USB 85% 4.1 V 30 C good"));
        // 30 of 200 is 15%, 3750 mV is 3.75 V and 415 tenths is 41.5 C. Plugged 0 shows as BAT.
        app.sendBroadcast(battery(30, 200, 3750, 415, 0, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        idle();
        assertTrue(line(9), line(9).startsWith("BAT 15% 3.75 V 41.5 C overheat"));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals("ACTION_POWER_CONNECTED", lastToast());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(lastToast(), lastToast().startsWith("CONNECTIVITY_CHANGE NetType: "));
    }

    @Test
    public void batteryLowExitsTenSecondsLater() throws Exception {
        launch(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals("Exiting: BATTERY_LOW", lastToast());
        assertEquals(1, rows("EXIT").length);
        // The exit is expected only after ten seconds of idle time, not at once.
        assertExits(() -> idleFor(10));
    }
}
