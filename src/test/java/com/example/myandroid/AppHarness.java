/*
 * Gives every test class the same start: a StandInServer built from a CSV of cells, CellTracker's
 * static switches reset, and a shadowed TelephonyManager. These run in setUpHarness before the
 * test body, so telephony values a test sets before calling launch are already in place when the
 * activity is created. launch builds the activity, points its web URLs at the server and runs it
 * up to resume. Tests then post events and run the main looper with idle or idleFor. Results are
 * read back from the text lines, map overlays, toasts and the newest log files under the
 * CellTracker folder.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Starts CellTracker under Robolectric as a device would, with the permissions granted, a GSM SIM
 * and network (310260) and the web services pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * The three permissions that launch grants. LaunchTest compares this array with the app's own
     * request, so the order must match it.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    StandInServer server;
    ActivityController<CellTracker> controller;
    CellTracker app;
    ShadowTelephonyManager telephony;
    /**
     * The default handler found after setup, kept here while the default is cleared for the test.
     */
    Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUpHarness() throws Exception {
        server = new StandInServer(new File("stubs/standin/cells.csv"));
        // Reset before any activity is built, so its creation reads the first values and not those
        // left by an earlier test.
        resetStatics();
        Context context = RuntimeEnvironment.getApplication();
        // The shadow of the app's own TelephonyManager, so the values set here are the ones
        // CellTracker reads.
        telephony = Shadow.extract(context.getSystemService(TelephonyManager.class));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setSimOperator("310260");
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("Stand-in Net");
    }

    @After
    public void tearDownHarness() {
        // Cleared so a handler left by one test cannot catch the next test's failures. The
        // SecurityManager from trapExit is removed for the same reason.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (System.getSecurityManager() != null) System.setSecurityManager(null);
        server.stop();
    }

    /** Puts CellTracker's switches back to their first values; they are static and outlive a test. */
    static void resetStatics() throws Exception {
        // Each pair names a private static field of CellTracker and its first value. A renamed
        // field makes getDeclaredField throw NoSuchFieldException, which fails every test in
        // setup. Values are boxed and must suit the field type, for example 0.0 for a double.
        Object[][] values = {{"debugEnabled", false}, {"debugMenuEnabled", false}, {"wantFineLocation", true},
                {"wantWriteStorage", true}, {"wantReadPhoneState", true}, {"fineLocationGranted", false},
                {"storageGranted", false}, {"phoneStateGranted", false}, {"cellWriteEnabled", true},
                {"gpsWriteEnabled", true}, {"nmeaWriteEnabled", true}, {"cellInfoPollEnabled", true},
                {"cellLocationRequestEnabled", true}, {"gpsSatDetailEnabled", true}, {"soundEnabled", false},
                {"mmapRequestEnabled", true}, {"refLatitude", 0.0}, {"refLongitude", 0.0}, {"refCosine", 0.0},
                {"externalDir", null}, {"appSubDir", null}, {"cellLogDir", null}, {"gpsLogDir", null},
                {"crashLogDir", null}};
        for (Object[] value : values) {
            Field field = CellTracker.class.getDeclaredField((String) value[0]);
            // setAccessible allows the write to a private field. The null target works because the
            // fields are static.
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    CellTracker launch(boolean grant) {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(CellTracker.class);
        app = controller.get();
        // The URLs are set after building and before setup, so the activity's first requests
        // already go to the server.
        app.mmapServerUrl = server.url("/mmap");
        app.ipCheckUrl = server.url("/ip");
        controller.setup();
        // The handler present after setup is saved in crashHandler, then cleared so JUnit reports
        // a failing test.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Runs messages posted during startup before the test reads anything.
        idle();
        return app;
    }

    void idle() {
        // Runs only what is already due on the main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long seconds) {
        // Moves the looper clock forward and runs everything that falls due, which delayed
        // callbacks need.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Waits for the wall clock's next second, so that a log opened now gets a new name. */
    static void nextSecond() throws InterruptedException {
        // Sleeps to 10 ms past the next whole second. At 12.300 s it sleeps 1010 - 300 = 710 ms
        // and wakes at 13.010 s.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }

    void touch() {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (100, 200), sent straight to the activity with no ACTION_UP
        // after it.
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
    }

    PhoneStateListener phoneListener() {
        // The listener the app most recently registered, so tests can call its callbacks directly.
        return telephony.getListener();
    }

    int id(String name) {
        // Looks up a resource id by name at run time, so tests do not need the app's R class. An
        // unknown name gives 0.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    String line(int n) {
        // Lines are the views named txt_message_1, txt_message_2 and so on.
        return ((TextView) app.findViewById(id("txt_message_" + n))).getText().toString();
    }

    /** Opens the options menu as the window does and clicks the item. */
    MenuItem clickMenu(String name) {
        // A MenuBuilder serves as the window's menu. The create call inflates the activity's items
        // into it.
        Menu menu = new MenuBuilder(app);
        app.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // prepare also runs, so checked states and visibility set there are current before the
        // click.
        app.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        menu.performIdentifierAction(id(name), 0);
        // The item is returned after the click, so a test can read its new state.
        return menu.findItem(id(name));
    }

    /** Runs the main looper until line n holds the text, as a worker thread's answer arrives. */
    String awaitLine(int n, String text) throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about 5 s, running the looper each time so a posted
        // answer is handled. The line is returned either way, and the caller's assertion decides
        // whether it passed.
        for (int i = 0; i < 200 && !line(n).contains(text); i++) {
            Thread.sleep(25);
            idle();
        }
        return line(n);
    }

    ShadowLocationManager locations() {
        return Shadow.extract(app.getSystemService(LocationManager.class));
    }

    /** A fix from the provider, as the platform hands it to the registered listeners. */
    Location fix(String provider, double latitude, double longitude, float accuracy) {
        // Only position and accuracy are set here; deliver fills in the times.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return deliver(location);
    }

    /** Hands the fix to the listeners 11 s after the last, past the longest update interval. */
    Location deliver(Location location) {
        idleFor(11);
        // Both times are taken after the clock moves, so the location is current against the app's
        // clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the location to the registered listeners, and idle then runs
        // whatever work they posted.
        locations().simulateLocation(location);
        idle();
        return location;
    }

    MarkerOverlay markers() {
        // The first MarkerOverlay among the map's overlays, or null when none is attached.
        for (Overlay overlay : mapView().getOverlays()) if (overlay instanceof MarkerOverlay) return (MarkerOverlay) overlay;
        return null;
    }

    OverlayItem marker(String titleStart) {
        MarkerOverlay markers = markers();
        // Matches the title by prefix and returns the first hit. With no MarkerOverlay on the map,
        // markers() is null and this throws NullPointerException.
        for (int i = 0; i < markers.size(); i++) if (markers.getItem(i).getTitle().startsWith(titleStart)) return markers.getItem(i);
        return null;
    }

    MapView mapView() {
        return app.findViewById(id("mapview"));
    }

    String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static File appDir() {
        // The app folder on external storage. The log helpers look in its cell and gps subfolders.
        return new File(Environment.getExternalStorageDirectory(), "CellTracker");
    }

    static File newestFile(String kind) {
        File newest = null;
        File[] files = new File(appDir(), kind).listFiles();
        // Chooses the greatest name, not the latest change time, so a log opened within the same
        // second cannot be told apart; nextSecond prevents that. With no folder or no files the
        // result is null.
        if (files != null) for (File file : files) if (newest == null || file.getName().compareTo(newest.getName()) > 0) newest = file;
        return newest;
    }

    static String read(File file) throws Exception {
        // Decoded with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    static String cellLog() throws Exception {
        return read(newestFile("cell"));
    }

    /** The cell log's rows written for the source. */
    static String[] rows(String source) throws Exception {
        // Keeps every row holding ",SOURCE," in any column. Matching is case-sensitive, so the
        // Provider value gps does not count as GPS.
        return Arrays.stream(cellLog().split("\n")).filter(row -> row.contains("," + source + ",")).toArray(String[]::new);
    }

    static String gpsLog() throws Exception {
        return read(newestFile("gps"));
    }

    /** Turns Runtime.exit, which exitApp calls, into an ExitCalled the test can catch. */
    static void trapExit() {
        // checkPermission is empty, so everything else the test does stays allowed and only
        // checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops Runtime.exit before the JVM ends. The exception then travels
                // up through the app's code to assertExits.
                throw new ExitCalled(status);
            }
        });
    }

    /** Runs the action with exits trapped and fails unless the process would have ended. */
    static void assertExits(Runnable action) {
        trapExit();
        try {
            action.run();
        } catch (RuntimeException e) {
            // Code between the action and the exit may wrap the ExitCalled, so the whole cause
            // chain is searched.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) if (cause instanceof ExitCalled) return;
            throw e;
        }
        // Reached only when the action returns normally, which means exit was never called.
        throw new AssertionError("no exit");
    }

    /**
     * Extends SecurityException, so it is unchecked and passes through methods that declare
     * nothing.
     */
    static final class ExitCalled extends SecurityException {
        ExitCalled(int status) {
            super("exit " + status);
        }
    }
}
