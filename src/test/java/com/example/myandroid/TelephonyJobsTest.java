package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class TelephonyJobsTest extends AppHarness {
    /**
     * setLacAndCid takes the area code first, so gsm(1234, 56781) means LAC 1234 and CID 56781.
     */
    static GsmCellLocation gsm(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    /**
     * Reorders the arguments, because the platform setter wants the base station ID and position
     * before the system and network IDs. Positions are in ticks of 1/14400 degree, a quarter
     * second of arc.
     */
    static CdmaCellLocation cdma(int sid, int nid, int bid, int latTicks, int lonTicks) {
        CdmaCellLocation location = new CdmaCellLocation();
        location.setCellLocationData(bid, latTicks, lonTicks, sid, nid);
        return location;
    }

    static SignalStrength gsmSignal(int rssi, int ber) {
        // Only the GSM part carries values; the other technologies keep their defaults.
        // Integer.MAX_VALUE marks the timing advance as unavailable.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, ber, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    @Test
    public void gsmCellShowsOnLine1WritesBaseRowAndAsksTheLookup() throws Exception {
        launch(true);
        telephony.setCellLocation(gsm(1234, 56781));
        assertTrue(line(1), line(1).startsWith("GSM  1234:56781 (0xDDCD) SW"));
        assertEquals(1, rows("BASE").length);
        assertTrue(rows("BASE")[0].contains(",GSM,"));
        assertTrue(awaitLine(7, "MMAP 47.62050 -122.34930 s 850"), line(7).startsWith("MMAP 47.62050 -122.34930 s 850"));

        telephony.setCellLocation(gsm(1234, 56781));
        assertEquals("a repeat is ignored", 1, rows("BASE").length);
        telephony.setSignalStrength(gsmSignal(-73, 2));
        // Column 43 holds the looked-up latitude, as in the MMAP row checked in ServicesJobsTest.
        assertEquals("and keeps the lookup", "47.6205", rows("SSI")[0].split(",", -1)[43]);
    }

    @Test
    public void cdmaCellShowsBasePositionAndMarker() throws Exception {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        launch(true);
        telephony.setCellLocation(cdma(4, 110, 6153, 655533, -1766542));
        assertTrue(line(1), line(1).startsWith("CDMA 4:110:6153"));
        assertTrue(line(6), line(6).startsWith("BASE 45.5231"));
        assertTrue(line(6), line(6).contains(" -122.6765"));
        assertNotNull(marker("BASE 4:110:6153"));
    }

    @Test
    public void packedSectorBitsAreRebuiltNearThePhone() throws Exception {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        launch(true);
        fix("gps", 45.5, -122.6, 10);
        int latTicks = (int) Math.round(45.52 * 14400);
        int lonTicks = (int) Math.round(-122.68 * 14400);
        // Keeps only the low 16 bits of each coordinate in one int, with latitude low and
        // longitude high. For example, 655488 latitude ticks keep only 128. 65536 ticks span about
        // 4.55 degrees, so the test expects the app to rebuild 45.52, -122.68 from these bits and
        // the 45.5, -122.6 fix above, marked FXD.
        int packed = ((lonTicks & 0xFFFF) << 16) | (latTicks & 0xFFFF);
        // The longitude argument is Integer.MAX_VALUE, so both coordinates must come from the
        // packed latitude argument.
        telephony.setCellLocation(cdma(4, 110, 6153, packed, Integer.MAX_VALUE));
        assertTrue(line(4) + "|" + line(6) + " " + packed + " " + CellTracker.refLatitude, line(6).matches("BASE 45\\.5200\\d -122\\.6800\\d \\(FXD\\).*"));
    }

    @Test
    public void baseStationTableGivesTheUnreportedPosition() throws Exception {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        appDir().mkdirs();
        // The table holds a header, one row for 4:110:6153 and a malformed line, which must not
        // stop that row from being used.
        Files.write(new File(appDir(), "base_station_coordinates.csv").toPath(),
                "SID,NID,BID,lat,lon\n4,110,6153,45.5231,-122.6765\nbroken\n".getBytes());
        launch(true);
        // Both position arguments are Integer.MAX_VALUE, so the position can only come from the
        // table, shown as TBL.
        telephony.setCellLocation(cdma(4, 110, 6153, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertTrue(line(6), line(6).startsWith("BASE 45.52310 -122.67650 (TBL)"));

        telephony.setCellLocation(cdma(4, 110, 7000, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertNull("a station not in the table is not placed", marker("BASE"));
    }

    @Test
    public void signalStrengthFillsLine2AndWritesSsiRow() throws Exception {
        launch(true);
        telephony.setSignalStrength(gsmSignal(-73, 2));
        assertTrue(line(2), line(2).startsWith("GSM dBm -73 BER 2"));
        assertFalse(line(3).isEmpty());
        assertEquals(1, rows("SSI").length);
        assertFalse("no poll off LTE", app.cellInfoPending);

        phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setSignalStrength(gsmSignal(-75, 0));
        assertTrue("a cell-info poll is queued on LTE", app.cellInfoPending);
    }

    static CellInfo lte(boolean registered, int tac, int ci, int pci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(tac).setCi(ci).setPci(pci).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(25).setCqi(7).setTimingAdvance(5).build())
                .build();
    }

    @Test
    public void queuedCellInfoPollFillsLteLines() throws Exception {
        launch(true);
        phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // The cell info is set before the signal update, so the poll queued by that update, within
        // the 31 idle seconds, reads this cell.
        telephony.setAllCellInfo(Collections.singletonList(lte(true, 1234, 0x1A2B3C, 101)));
        telephony.setSignalStrength(gsmSignal(-73, 2));
        idleFor(31);
        assertFalse(app.cellInfoPending);
        // 0x1A2B3C is 1715004 in decimal, and 101 is the physical cell ID passed to lte.
        assertTrue(line(10), line(10).startsWith("LTE 1234:1715004 (0x1A2B3C) 101"));
        // RP, RQ, SNR, CQI and TA echo the -95, -10, 25, 7 and 5 that lte sets.
        assertTrue(line(11), line(11).startsWith("LTE SS 99 RP -95 RQ -10 SNR 25 CQI 7 TA 5 "));
        assertEquals("the callback and the poll", 2, rows("CELLINFO").length);
    }

    @Test
    public void badRegisteredLteCellIsRejected() throws Exception {
        launch(true);
        phoneListener().onCellInfoChanged(Collections.singletonList(lte(true, 1234, 0x1A2B3C, 504)));
        assertFalse(line(10), line(10).startsWith("LTE"));
        phoneListener().onCellInfoChanged(Collections.singletonList(lte(false, 1234, 0x1A2B3C, 504)));
        assertTrue("unregistered cells are taken unchecked", line(10).startsWith("LTE 1234:"));
    }

    @Test
    public void dataConnectionIsToastedAndLogged() throws Exception {
        launch(true);
        phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // DATA_CONNECTED is 2 on the platform, and the toast shows it in parentheses.
        assertTrue(lastToast(), lastToast().startsWith("DATA connected (2) "));
        assertEquals(1, rows("DATA").length);
        assertTrue(line(11), line(11).startsWith("4G"));

        // Switches on sound through the menu, so the disconnect below plays a tone whose type is
        // checked.
        clickMenu("menuSound");
        phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(86, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
