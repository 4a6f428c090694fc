/*
 * Loads a CSV of base-station positions into a map keyed by the three station ids and answers
 * position queries from that map. load must run before lookup, because lookup only reads the map.
 * Each call of load adds to the same map instead of replacing it.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * CDMA base-station positions read from a file in the app folder, one station a line as
 * SID,NID,BID,latitude,longitude in decimal degrees.
 */
final class BaseStationTable {
    private final String fileName;
    /**
     * Keys are built from the parsed integers as "sid:nid:bid", so the line "04, 110
     * ,6153,45.5,-122.6" is stored under "4:110:6153". The value is (latitude, longitude).
     */
    private final Map<String, Pair<Double, Double>> stations = new HashMap<>();

    BaseStationTable(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Lines that do not parse are skipped. Returns the number of stations read, 0 when the file
     * is missing.
     */
    int load() {
        File appDir = CellTracker.makeAppDir();
        // With no app folder nothing is read and 0 is returned, even when an earlier load already
        // filled the map.
        if (appDir == null) return 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(appDir, fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                try {
                    // All five fields are trimmed and parsed before the put, so a short line or a
                    // non-number adds nothing. Fields after the fifth are ignored. A repeated key
                    // replaces the earlier position.
                    stations.put(Integer.parseInt(fields[0].trim()) + ":" + Integer.parseInt(fields[1].trim()) + ":" + Integer.parseInt(fields[2].trim()),
                            Pair.create(Double.parseDouble(fields[3].trim()), Double.parseDouble(fields[4].trim())));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    if (CellTracker.debugEnabled) Log.w("BaseStationTable", "skipped " + line);
                }
            }
        } catch (IOException e) {
            // Any IOException, a missing file included, ends the reading; the stations gathered up
            // to that point stay in the map and are counted.
            Log.e("BaseStationTable", "Unable to read " + fileName + " " + e);
        }
        return stations.size();
    }

    /**
     * Returns (0.0, 0.0) for a station not in the table.
     */
    Pair<Double, Double> lookup(int sid, int nid, int bid) {
        // The key is built the same way as in load, so lookup(4, 110, 6153) finds the line
        // "4,110,6153".
        Pair<Double, Double> position = stations.get(sid + ":" + nid + ":" + bid);
        return (position != null) ? position : Pair.create(0.0, 0.0);
    }
}
