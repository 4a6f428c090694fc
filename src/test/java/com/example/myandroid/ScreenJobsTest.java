/*
 * Drives the launched app through idle time, touches and long presses, and checks the window
 * brightness, the TOUCH rows and the queued cell-info poll. From the debug menu it also checks the
 * crash report file and the cell-log line that names that file.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;

import java.io.File;

public class ScreenJobsTest extends AppHarness {
    /**
     * Reads the brightness the activity's window currently asks for. BRIGHTNESS_OVERRIDE_NONE
     * means the system setting applies, and 0 means fully dimmed.
     */
    float brightness() {
        return app.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void touchLogsRestoresBrightnessAndDimsAMinuteLater() throws Exception {
        launch(true);
        idleFor(5);
        touch();
        assertEquals(1, rows("TOUCH").length);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
        assertTrue("a cell-info poll is queued", app.cellInfoPending);
        idleFor(2);
        touch();
        assertEquals("one row for a run of touches", 1, rows("TOUCH").length);

        // Sixty idle seconds after the last touch, the window is expected to be dimmed to 0.
        idleFor(60);
        assertEquals(0f, brightness(), 0f);
        idleFor(2);
        touch();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
        app.findViewById(id("txt_message_10")).performLongClick();
        assertEquals("a long press dims at once", 0f, brightness(), 0f);
    }

    @Test
    public void crashIsReportedToAFileAndEndsTheApp() throws Exception {
        launch(true);
        clickMenu("menuDebug");
        assertExits(() -> {
            try {
                app.findViewById(id("txt_message_9")).performLongClick();
            } catch (ArithmeticException e) {
                crashHandler.uncaughtException(Thread.currentThread(), e); // as the main thread's looper would
            }
        });
        // Reads the first entry of the crash folder, and its file name must then appear in the
        // cell-log line checked below.
        File crash = new File(appDir(), "crash").listFiles()[0];
        String report = read(crash);
        assertTrue(report, report.startsWith("CellTracker Version 2.2.412 (412)  (release)\n\nUnhandled exception: java.lang.ArithmeticException: / by zero\n\n"));
        assertTrue(report, report.contains("CellTracker.java:"));
        assertTrue(report, report.contains(">> onLongClick()\n"));
        assertTrue(cellLog().contains("// Uncaught Exception java.lang.ArithmeticException: / by zero wrote to " + crash.getName() + "\n"));
    }
}
