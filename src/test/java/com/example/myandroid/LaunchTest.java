/*
 * Checks the first launch both with and without permissions. With them, the views, the map
 * overlay, the action bar and both logs appear. Without them, the app makes a single request, and
 * a later storage grant alone opens both logs.
 */
package com.example.myandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends AppHarness {
    @Test
    public void launchShowsLinesMapAndOpensLogs() throws Exception {
        launch(true);
        for (int n = 1; n <= 11; n++) assertNotNull(app.findViewById(id("txt_message_" + n)));
        assertNotNull(markers());
        assertTrue(app.getActionBar().isShowing());
        String[] rows = cellLog().split("\n");
        assertTrue(newestFile("cell").getName().matches("cell_\\d{8}_\\d{6}\\.csv"));
        assertTrue(rows[0].startsWith("id,source,mUTC,connection,"));
        // The -1 limit keeps trailing empty fields, so a header ending in empty names still counts
        // all 48 columns.
        assertEquals(48, rows[0].split(",", -1).length);
        // The header plus the one RESUME row written on resume, whose id is 0.
        assertEquals(2, rows.length);
        assertTrue(rows[1], rows[1].startsWith("0,RESUME,"));
        assertTrue(newestFile("gps").getName().matches("gps_\\d{8}_\\d{6}\\.csv"));
        assertNotNull(app.gpsStream);
    }

    @Test
    public void withoutPermissionsTheyAreAskedAndAStorageGrantOpensTheLogs() throws Exception {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // With storage not granted, no cell log exists yet.
        assertNull(newestFile("cell"));

        // Only the storage grant is passed, and it is enough to open both logs.
        app.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(cellLog().split("\n")[1].contains(",RESUME,"));
        assertNotNull(newestFile("gps"));
    }
}
