package com.example.myandroid;

import org.junit.Test;

import java.io.File;

/**
 * Not a test: the README's start command. Starts CellTracker with the permissions granted and the
 * stand-in server running, then prints the eleven status lines and the log files it wrote.
 */
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        launch(true);
        awaitLine(8, "127.0.0.1");
        for (int n = 1; n <= 11; n++) System.out.println("line " + n + ": " + line(n));
        for (String kind : new String[]{"cell", "gps"}) {
            File file = newestFile(kind);
            System.out.println("== " + file + "\n" + read(file));
        }
    }
}
