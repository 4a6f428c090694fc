package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test
    public void launchShowsLinesMapAndOpensLogs() throws Exception {
        launch(true);
        for (int n = 1; n <= 11; n++) System.out.println("line " + n + ": " + line(n));
        String log = cellLog();
        System.out.println(log);
        String[] rows = log.split("\n");
        assertEquals(48, rows[0].split(",", -1).length);
        assertTrue(rows[1].contains(",RESUME,"));
        assertNotNull(newestFile("gps"));
    }
}
