/*
 * Exercises CellTracker's rules in three ways: by setting its fields, by calling its package
 * methods, and by feeding the shadow telephony and location services. Results are then read from
 * fields, screen lines and the newest logs. Several tests set the static reference coordinates by
 * hand, and resetStatics restores them before the next test. Tests that change the phone type or
 * network type do so before launch, so the app starts with those values.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The rules the jobs rest on, through the running app. */
public class RulesTest extends AppHarness {
    @Test
    public void operatorCodesSplitIntoMccAndMnc() throws Exception {
        launch(true);
        assertEquals(310, app.netMcc);
        assertEquals(260, app.netMnc);
        assertEquals(310, app.simMcc);
        // The first three characters are the MCC and the rest the MNC, and a part that fails gives
        // -1. For example, "31026" gives 310 and 26, "310ab" gives 310 and -1, and "31" gives -1
        // for both.
        String[][] cases = {{"31026", "310", "26"}, {"310", "310", "-1"}, {"310ab", "310", "-1"}, {"31", "-1", "-1"}};
        for (String[] c : cases) {
            telephony.setNetworkOperator(c[0]);
            app.updateNetworkInfo();
            assertEquals(c[0], Integer.parseInt(c[1]), app.netMcc);
            assertEquals(c[0], Integer.parseInt(c[2]), app.netMnc);
        }
        telephony.setNetworkOperator("310260");
        app.updateNetworkInfo();
        telephony.setNetworkOperator("");
        app.updateNetworkInfo();
        assertEquals("an empty code leaves the last one", 310, app.netMcc);
    }

    @Test
    public void sectorGuesses() throws Exception {
        launch(true);
        // 12343 gives 3 from its last decimal digit, with mask 0. 0x1A2B3 is 107187 in decimal; it
        // gives 3 from its last hex digit, with mask 0x00F.
        assertEquals(3, app.guessGsmSector(12343));
        assertEquals(0, app.sectorMask);
        assertEquals("digits above 3 are unknown", 0, app.guessGsmSector(12345));
        assertEquals(3, app.guessGsmSector(0x1A2B3));
        assertEquals(0x00F, app.sectorMask);
        assertEquals(0, app.guessGsmSector(-1));
        assertEquals(0, app.guessGsmSector(0xFFFFFF));

        // For SIDs 2 and 4106 the third hex digit from the right is read under mask 0xF00: 0x1234
        // gives 2 and 0x0134 gives 1. SID 271 reads the last hex digit, so 0x1233 gives 3 while
        // 0x1234 gives 0, because 4 is out of range.
        assertEquals("Verizon SID", 2, app.guessCdmaSector(2, 1, 0x1234));
        assertEquals(0xF00, app.sectorMask);
        assertEquals("Sprint SID", 1, app.guessCdmaSector(4106, 1, 0x0134));
        assertEquals("US Cellular SID", 3, app.guessCdmaSector(271, 1, 0x1233));
        assertEquals(0x00F, app.sectorMask);
        assertEquals(0, app.guessCdmaSector(271, 1, 0x1234));
        assertEquals("other carriers", 0, app.guessCdmaSector(4, 1, 0x1234));
    }

    @Test
    public void sideStepBetweenSectorsOfOneBase() throws Exception {
        launch(true);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 0x1A2B1));
        assertTrue(line(1), line(1).startsWith("GSM  1234:107185 (0x1A2B1) SW   "));
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 0x1A2B3));
        assertTrue("3 after 1 steps right: " + line(1), line(1).startsWith("GSM  1234:107187 (0x1A2B3) E  R "));
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 0x1A2B1));
        assertTrue("1 after 3 steps left: " + line(1), line(1).startsWith("GSM  1234:107185 (0x1A2B1) SW L "));
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 0x1A3B2));
        // Same LAC, but the id differs above the last hex digit, so sideIndex goes back to 0.
        assertEquals("another base", 0, app.sideIndex);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1235, 0x1A3B1));
        assertEquals("another LAC", 0, app.sideIndex);
    }

    @Test
    public void quarterSecondTicksAndPackedSectors() throws Exception {
        launch(true);
        // Raw values are quarter-second ticks, 14400 to a degree, converted as ticks × 625 / 9 in
        // integer microdegrees. Integer division truncates: -1766542 × 625 / 9 = -122676527, which
        // is -122.676527.
        app.rawBsLatitude = 14400;
        app.rawBsLongitude = -1766542;
        app.convertBaseLatLon();
        assertEquals(1.0, app.bsLatitude, 0.0);
        assertEquals(-122.676527, app.bsLongitude, 0.0);

        // The references are given in ticks over 14400 so the expected values can be written in
        // ticks. 196624 is 0x00030010, and the expected latitude 196592 is 0x0002FFF0, which keeps
        // the raw low half 0xFFF0.
        CellTracker.refLatitude = 196624 / 14400.0;
        CellTracker.refLongitude = 0x0005FFF0 / 14400.0;
        app.rawBsLatitude = (0x0010 << 16) | 0xFFF0;
        app.rawBsLongitude = Integer.MAX_VALUE;
        app.convertBaseLatLon();
        assertTrue(app.fixedPosition);
        assertEquals("one block down, nearer the phone", 196592 * 625 / 9 / 1E6, app.bsLatitude, 0.0);
        assertEquals("one block up", 0x00060010 * 625 / 9 / 1E6, app.bsLongitude, 0.0);

        // With the reference latitude at 0, the stored latitude is left as it was.
        CellTracker.refLatitude = 0;
        app.bsLatitude = 1.5;
        app.fixedPosition = false;
        app.convertBaseLatLon();
        assertEquals("no phone fix, nothing rebuilt", 1.5, app.bsLatitude, 0.0);
    }

    @Test
    public void distanceAndBearingOnLine6() throws Exception {
        launch(true);
        app.showExtras = true;
        app.baseKnown = true;
        CellTracker.refLatitude = 45.0;
        CellTracker.refLongitude = -122.0;
        // Offsets are in degrees from the reference. At 45° a degree of longitude is about 0.707
        // of a degree of latitude, so 0.0141 east is about as far as 0.01 north and gives NE. A
        // base on the reference point itself shows NW.
        double[][] bases = {{0.01, 0.003}, {0.01, 0.0141}, {0.001, 0.0141}, {-0.01, 0.0141}, {-0.01, -0.003},
                {-0.01, -0.0141}, {0.001, -0.0141}, {0.01, -0.0141}, {0, 0}};
        String[] labels = {"N ", "NE", "E ", "SE", "S ", "SW", "W ", "NW", "NW"};
        for (int i = 0; i < bases.length; i++) {
            app.bsLatitude = 45.0 + bases[i][0];
            app.bsLongitude = -122.0 + bases[i][1];
            app.updateLine6(2);
            assertTrue(i + " " + line(6), line(6).contains(" " + labels[i]));
        }
        app.bsLatitude = 45.01;
        app.bsLongitude = -122.0;
        app.updateLine6(2);
        // 0.01° north is about 1111 m, shown as d 1111 with N.
        assertTrue(line(6), line(6).startsWith("BASE 45.01000 -122.00000 d 1111 N "));
        // At 45°, 0.01° of longitude is about 1111 × 0.707 ≈ 786 m, checked within 1 m.
        assertEquals(786, CellTracker.distanceMeters(45.0, -122.0, 45.0, -121.99), 1);
    }

    static CellInfo cdmaInfo(boolean registered, int sid, int nid, int bid) {
        // CellIdentityCdma takes nid, sid, bid in that order. MAX_VALUE is the platform's
        // unavailable value for the two position fields.
        return new CellInfoCdma(0, registered, 0, new CellIdentityCdma(nid, sid, bid, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null),
                new CellSignalStrengthCdma(-80, -75, -90, -60, 5));
    }

    @Test
    public void badRegisteredCellsAreRejected() throws Exception {
        launch(true);
        CellInfo[] bad = {
                CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setCid(5678).build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1).setCid(2).setPsc(600).build()).build(),
                cdmaInfo(true, 0, 110, 6153)};
        for (CellInfo cell : bad) {
            phoneListener().onCellInfoChanged(Collections.singletonList(cell));
            assertEquals(cell.toString(), "", line(1));
        }
        phoneListener().onCellInfoChanged(Collections.singletonList(cdmaInfo(true, 4, 110, 6153)));
        assertTrue(line(1), line(1).startsWith("CDMA 4:110:6153"));
        // EcIo is given in tenths of a dB, so -75 shows as -7.5.
        assertTrue(line(2), line(2).startsWith("CDMA dBm  -80 EcIo -7.5"));
        phoneListener().onCellInfoChanged(Collections.singletonList(
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1).setCid(2).setPsc(300).build()).build()));
        assertTrue(line(1), line(1).startsWith("GSM  1:2:300"));
    }

    @Test
    public void ninthSmallMovePasses() throws Exception {
        launch(true);
        fix("gps", 47.6205, -122.3493, 50);
        // Nine steps of 0.0003°, about 33 m each, all inside the 500 m accuracy. Only one of them
        // adds a row to the first one.
        for (int i = 1; i <= 9; i++) fix("gps", 47.6205 + i * 0.0003, -122.3493, 500);
        assertEquals(2, rows("GPS").length);
    }

    @Test
    public void touchAfterAnotherRowWritesAgainAndLogsRollOver() throws Exception {
        launch(true);
        // A TOUCH row, then a row of another type, then a second touch 2 s later, which is written
        // again.
        touch();
        app.writeCellRow(WriteReason.SSI);
        idleFor(2);
        touch();
        assertEquals(2, rows("TOUCH").length);

        File first = newestFile("cell");
        int written = cellLog().split("\n").length - 1;
        // Fills the first log to 3333 data rows. After a new second, the 3334th row still lands in
        // the first log, and the log that follows holds only its header.
        for (int i = written; i < 3333; i++) app.writeCellRow(WriteReason.SSI);
        nextSecond();
        app.writeCellRow(WriteReason.SSI);
        assertEquals("header and 3334 rows", 3335, read(first).split("\n").length);
        assertEquals(1, cellLog().split("\n").length);

        File firstGps = newestFile("gps");
        // The GPS log rolls over after 6667 rows, and the new GPS log starts empty, with no
        // header.
        for (int i = 0; i < 6666; i++) app.writeGpsRow("GPS row\n");
        nextSecond();
        app.writeGpsRow("GPS row\n");
        assertEquals(6667, read(firstGps).split("\n").length);
        assertEquals(0, gpsLog().length());
    }

    @Test
    public void everyCellRowHas48ColumnsUnderItsHeader() throws Exception {
        // Set before launch, so the app starts on LTE.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        launch(true);
        phoneListener().onCellInfoChanged(Collections.singletonList(TelephonyJobsTest.lte(true, 1234, 0x1A2B3C, 101)));
        fix("gps", 47.6205, -122.3493, 10);
        telephony.setCellLocation(TelephonyJobsTest.gsm(1234, 56781));
        awaitLine(7, "MMAP 47");
        String[] rows = cellLog().split("\n");
        String[] header = rows[0].split(",", -1);
        for (String row : rows) assertEquals(row, 48, row.split(",", -1).length);
        String[] last = rows[rows.length - 1].split(",", -1);
        Map<String, String> byName = new HashMap<>();
        // The last row is read by header name, so these checks hold wherever the columns sit.
        for (int i = 0; i < 48; i++) byName.put(header[i], last[i]);
        assertEquals("MMAP", byName.get("source"));
        assertEquals("1234", byName.get("LAC"));
        assertEquals("56781", byName.get("CID"));
        // TAC and PCI come from the LTE cell info, even though the latest event was a GSM location
        // change.
        assertEquals("1234", byName.get("TAC"));
        assertEquals("101", byName.get("PCI"));
        assertEquals("gps", byName.get("Provider"));
        assertEquals("47.6205", byName.get("Phone_Lat"));
        assertEquals("47.6205", byName.get("mmap_Lat"));
        assertEquals("-95", byName.get("lteRsrp"));
        // The column whose header is that text stays empty in data rows.
        assertEquals("", byName.get("2.2.412"));
    }

    @Test
    public void cdmaLookupCarriesSidNidBidInTheGsmPlaces() throws Exception {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        launch(true);
        telephony.setCellLocation(TelephonyJobsTest.cdma(4, 110, 6153, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertTrue(awaitLine(7, "MMAP 45"), line(7).startsWith("MMAP 45.52310 -122.67650 s 1200"));
    }
}
