/*
 * Turns telephony callbacks into updates of the shared CellTracker fields: serving cell identity
 * for GSM or CDMA, signal strengths, cell info lists and data connection state. Most handlers
 * stamp nowMs, refresh display lines, write a cell row tagged with a WriteReason when cell logging
 * is open, and re-center when autoCenter is set. Sector side tracking compares against the
 * tracker's last* fields before each branch overwrites them, so that order must hold. Data
 * connection changes set networkType, which signal handling reads to decide whether the phone is
 * on LTE.
 */
package com.example.myandroid;

import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

final class PhoneStateHandler extends PhoneStateListener {
    final CellTracker tracker;

    PhoneStateHandler(CellTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Ignores null and repeated locations; otherwise resets per-cell fields, fills them from the
     * GSM or CDMA variant, works out the sector step, requests a coordinate lookup, then refreshes
     * display, marker and log.
     */
    public void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        if (cellLocation == null) {
            Log.e("onCellLocationChanged", "Null cellLocation?");
            if (CellTracker.debugMenuEnabled)
                tracker.writeCellString("// " + "onCellLocationChanged" + " Null cellLocations" + "\n");
            return;
        }
        if (cellLocation.equals(tracker.cellLocation))
            return;
        // The lookup result is cleared only after the null and repeat checks, so an ignored
        // callback keeps the current cell's coordinates.
        tracker.mmapLatitude = tracker.mmapLongitude = 0.0;
        if (CellTracker.debugEnabled)
            Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
        tracker.cellLocation = cellLocation;
        tracker.lastCellChangeMs = tracker.nowMs = System.currentTimeMillis();
        // Integer.MAX_VALUE marks raw base coordinates as absent; only the CDMA branch reads real
        // values into them.
        tracker.rawBsLatitude = tracker.rawBsLongitude = Integer.MAX_VALUE;
        tracker.baseKnown = false;
        tracker.cellIdChanged = tracker.sectorChanged = false;
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            if (CellTracker.debugEnabled)
                Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmCellLocation);
            if (CellTracker.debugMenuEnabled)
                tracker.writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
            tracker.gsmCid = gsmCellLocation.getCid();
            // MAX_VALUE is the platform's marker for an unavailable field, stored here as -1.
            if (tracker.gsmCid == Integer.MAX_VALUE)
                tracker.gsmCid = -1; // normalize "invalid" value
            tracker.gsmLac = gsmCellLocation.getLac();
            if (tracker.gsmLac == Integer.MAX_VALUE)
                tracker.gsmLac = -1; // normalize "invalid" value
            tracker.gsmPsc = gsmCellLocation.getPsc();
            if (tracker.gsmPsc == Integer.MAX_VALUE)
                tracker.gsmPsc = -1; // normalize "invalid" value
            // Zeroed so a GSM row carries no ids from an earlier CDMA cell.
            tracker.cdmaSystemId = tracker.cdmaNetworkId = tracker.cdmaBaseId = 0;
            tracker.sectorDigit = tracker.guessGsmSector(tracker.gsmCid);
            // sideIndex is 0 when the area changed or the sector is unknown; if only the cell id
            // changed, bits outside sectorMask decide whether it is the same site, and there the
            // sector step is wrapped into -1..1, e.g. sector 3 to 1 gives -2, wrapped to 1, and 1
            // to 3 gives 2, wrapped to -1. An unchanged cell id keeps the previous sideIndex.
            if (tracker.gsmLac != tracker.lastLac || tracker.sectorDigit <= 0)
                tracker.sideIndex = 0;
            else if (tracker.gsmCid != tracker.lastCid) {
                if (((tracker.gsmCid ^ tracker.lastCid) & ~tracker.sectorMask) != 0)
                    tracker.sideIndex = 0;
                else {
                    tracker.sideIndex = tracker.sectorDigit - tracker.lastSector;
                    if (tracker.sideIndex < -1)
                        tracker.sideIndex += 3;
                    else if (tracker.sideIndex > 1)
                        tracker.sideIndex -= 3;
                }
            }
            // The cell's own MCC and MNC are used when both are non-negative, otherwise the SIM's.
            if (tracker.cellMcc >= 0 && tracker.cellMnc >= 0)
                tracker.requestMmapLocation(tracker.cellMcc, tracker.cellMnc, tracker.gsmLac, tracker.gsmCid, true);
            else
                tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
            // Network info is refreshed only on a change of network MNC or area; the last* values
            // are stored only after the sector comparison has used them.
            if (tracker.netMnc != tracker.lastNetMnc || tracker.gsmLac != tracker.lastLac) {
                tracker.updateNetworkInfo();
                tracker.lastNetMnc = tracker.netMnc;
                tracker.lastLac = tracker.gsmLac;
            }
            if (tracker.gsmCid != tracker.lastCid)
                tracker.lastCid = tracker.gsmCid;
            if (tracker.sectorDigit != tracker.lastSector)
                tracker.lastSector = tracker.sectorDigit;
            tracker.radioType = TelephonyManager.PHONE_TYPE_GSM;
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            if (CellTracker.debugEnabled)
                Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
            if (CellTracker.debugMenuEnabled)
                tracker.writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
            tracker.cdmaBaseId = cdmaCellLocation.getBaseStationId();
            tracker.cdmaNetworkId = cdmaCellLocation.getNetworkId();
            tracker.cdmaSystemId = cdmaCellLocation.getSystemId();
            tracker.rawBsLatitude = cdmaCellLocation.getBaseStationLatitude();
            tracker.rawBsLongitude = cdmaCellLocation.getBaseStationLongitude();
            // Below API 21 TAC and CI are read through the tracker's reflective methods; a failing
            // call is logged and leaves the previous cellTac and cellCi.
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    if (tracker.lteTacMethod != null)
                        tracker.cellTac = (int) tracker.lteTacMethod.invoke(cdmaCellLocation);
                    if (tracker.lteCellIdMethod != null)
                        tracker.cellCi = (int) tracker.lteCellIdMethod.invoke(cdmaCellLocation);
                    if (tracker.lteTacMethod != null && tracker.lteCellIdMethod != null && CellTracker.debugEnabled)
                        Log.w("onCellLocationChanged", "TAC: " + tracker.cellTac + " CI: " + tracker.cellCi);
                } catch (Exception e) {
                    Log.e("onCellLocationChanged", "Exception " + e);
                }
            }
            // Called once this cell's raw base coordinates are stored.
            tracker.convertBaseLatLon();
            tracker.gsmLac = tracker.gsmCid = 0;
            tracker.gsmPsc = -1;
            tracker.sectorDigit = tracker.guessCdmaSector(tracker.cdmaSystemId, tracker.cdmaNetworkId, tracker.cdmaBaseId);
            // Same sector step as the GSM branch, with a change of system or network id resetting
            // it and the base id compared under sectorMask.
            if (tracker.cdmaSystemId != tracker.lastSystemId || tracker.cdmaNetworkId != tracker.lastNetworkId || tracker.sectorDigit <= 0)
                tracker.sideIndex = 0;
            else if (tracker.cdmaBaseId != tracker.lastCdmaBaseId) {
                if (((tracker.cdmaBaseId ^ tracker.lastCdmaBaseId) & ~tracker.sectorMask) != 0)
                    tracker.sideIndex = 0;
                else {
                    tracker.sideIndex = tracker.sectorDigit - tracker.lastSector;
                    if (tracker.sideIndex < -1)
                        tracker.sideIndex += 3;
                    else if (tracker.sideIndex > 1)
                        tracker.sideIndex -= 3;
                }
            }
            // The CDMA lookup passes network MCC, system id, network id and base id where GSM
            // passes MCC, MNC, LAC and CID, and false where GSM passes true.
            tracker.requestMmapLocation(tracker.netMcc, tracker.cdmaSystemId, tracker.cdmaNetworkId, tracker.cdmaBaseId, false);
            if (tracker.cdmaSystemId != tracker.lastSystemId || tracker.cdmaNetworkId != tracker.lastNetworkId) {
                tracker.updateNetworkInfo();
                tracker.lastSystemId = tracker.cdmaSystemId;
                tracker.lastNetworkId = tracker.cdmaNetworkId;
            }
            if (tracker.cdmaBaseId != tracker.lastCdmaBaseId)
                tracker.lastCdmaBaseId = tracker.cdmaBaseId;
            if (tracker.sectorDigit != tracker.lastSector)
                tracker.lastSector = tracker.sectorDigit;
            tracker.radioType = TelephonyManager.PHONE_TYPE_CDMA;
        } else {
            Log.e("onCellLocationChanged", "not GSM or CDMA class " + cellLocation.getClass());
            Log.e("onCellLocationChanged", "not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
            if (CellTracker.debugMenuEnabled)
                tracker.writeCellString("// onCellLocationChanged " + cellLocation + "\n");
            tracker.gsmLac = tracker.gsmCid = 0;
            tracker.gsmPsc = -1;
            tracker.cdmaSystemId = tracker.cdmaNetworkId = tracker.cdmaBaseId = 0;
            tracker.radioType = TelephonyManager.PHONE_TYPE_NONE;
            if (CellTracker.debugEnabled)
                tracker.writeCellString("// ERROR: onCellLocationChanged " + cellLocation + "\n");
            return;
        }
        tracker.updateLine1(true, tracker.radioType);
        if (tracker.baseKnown)
            tracker.updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
        tracker.updateBaseMarker(tracker.baseKnown, tracker.sectorDigit);
        // BASE tags a row caused by a cell change.
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null)
            tracker.writeCellRow(WriteReason.BASE);
        if (tracker.autoCenter)
            tracker.centerOnBase(false);
    }

    /**
     * Ignores null and repeated strengths, copies all signal values, refreshes the signal lines,
     * writes an SSI row and, on LTE, arms the delayed cell info task.
     */
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if (signalStrength == null) {
            Log.e("onSignalStrengthsChanged", "signalStrenghts null");
            return;
        }
        // isGsm is set before the repeat check, so an ignored repeat still updates it; "???"
        // labels a GSM-type phone reporting a non-GSM strength.
        tracker.isGsm = signalStrength.isGsm();
        String networkTypeName = tracker.isGsm ? (tracker.isGsmPhone ? "GSM" : "LTE") : (tracker.isGsmPhone ? "???" : "CDMA");
        if (signalStrength.equals(tracker.signalStrength)) {
            Log.w("onSignalStrengthsChanged", "Ignoring repeated " + signalStrength);
            return;
        }
        if (CellTracker.debugEnabled)
            Log.v("onSignalStrengthsChanged", signalStrength.toString() + " " + networkTypeName);
        tracker.signalStrength = signalStrength;
        if (CellTracker.debugMenuEnabled)
            tracker.writeCellString("// onSignalStrengthsChanged " + signalStrength + "\n");
        tracker.nowMs = tracker.lastSignalMs = System.currentTimeMillis();
        tracker.gsmSignal = signalStrength.getGsmSignalStrength();
        tracker.gsmBer = signalStrength.getGsmBitErrorRate();
        tracker.cdmaDbm = signalStrength.getCdmaDbm();
        tracker.cdmaEcio = signalStrength.getCdmaEcio();
        tracker.evdoDbm = signalStrength.getEvdoDbm();
        tracker.evdoSnr = signalStrength.getEvdoSnr();
        // MAX_VALUE means unavailable and is stored as -1.
        if (tracker.evdoSnr == Integer.MAX_VALUE)
            tracker.evdoSnr = -1;
        tracker.evdoEcio = signalStrength.getEvdoEcio();
        tracker.extractLteSignal(signalStrength);
        // LTE is judged from networkType, set by onDataConnectionStateChanged, not from the
        // strength object; the warning shows the old value when it flips.
        boolean bIsLte = (tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE);
        if (bIsLte != tracker.isLte)
            Log.w("onSignalStrengthsChanged", "bIsLte " + tracker.isLte + " (NetworkType)");
        tracker.isLte = bIsLte;
        tracker.updateLine1(false, tracker.radioType);
        tracker.updateLine2(tracker.radioType);
        tracker.updateLine23(true);
        if (tracker.isLte)
            tracker.updateLine11(false);
        else if (tracker.wasLte)
            tracker.updateLine11(false);
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null)
            tracker.writeCellRow(WriteReason.SSI);
        tracker.wasLte = tracker.isLte;
        if (tracker.autoCenter)
            tracker.centerOnBase(false);
        // Remove-then-post leaves one run pending 30 s out; once cellInfoPending is set, later
        // updates skip re-arming until something clears it, while the location request repeats on
        // every LTE update when enabled.
        if (tracker.isLte && CellTracker.cellInfoPollEnabled) {
            if (!tracker.cellInfoPending) {
                tracker.mainHandler.removeCallbacks(tracker.allCellInfoTask);
                tracker.mainHandler.postDelayed(tracker.allCellInfoTask, 30000L);
                if (CellTracker.debugEnabled)
                    Log.i("onSignalStrengthsChanged", "Posting call to getAllCellInfos (from onSignalStrengthsChanged)");
                tracker.cellInfoPending = true;
            }
            if (CellTracker.cellLocationRequestEnabled)
                CellLocation.requestLocationUpdate();
        }
    }

    /**
     * A null list is logged and dropped; otherwise the tracker processes it with false as its
     * flag.
     */
    public void onCellInfoChanged(List<CellInfo> cellInfos) {
        if (cellInfos == null) {
            Log.w("onCellInfoChanged", "Null cellInfos");
            if (CellTracker.debugMenuEnabled)
                tracker.writeCellString("// " + "onCellInfoChanged" + " Null cellInfos" + "\n");
            return;
        }
        tracker.processCellInfos(cellInfos, false);
    }

    /**
     * Gives a ToneGenerator tone for connected or disconnected on EVDO-A, 1xRTT, LTE or eHRPD, 0
     * for other types or states, and -1 when sound is off; e.g. LTE disconnected gives
     * TONE_CDMA_ALERT_NETWORK_LITE.
     */
    private int mapNetworkTypeCode(int state, int networkType) {
        if (!CellTracker.soundEnabled)
           return -1; // not valid
        if (state == TelephonyManager.DATA_CONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return ToneGenerator.TONE_DTMF_6;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return ToneGenerator.TONE_DTMF_3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE;
                default:
                    return 0;
            }
        } else if (state == TelephonyManager.DATA_DISCONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return ToneGenerator.TONE_DTMF_4;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return ToneGenerator.TONE_DTMF_1;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * With debug on, logs the activity direction with the current data connection state; values
     * outside the four cases do nothing.
     */
    public void onDataActivity(int state) {
        String dataActivity;
        switch (state) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                dataActivity = "DATA_ACTIVITY_NONE " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                } else {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataActivity = "DATA_ACTIVITY_IN " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                } else {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataActivity = "DATA_ACTIVITY_OUT " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                } else {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataActivity = "DATA_ACTIVITY_INOUT " + tracker.dataConnectionState;
                if (tracker.dataConnectionState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                } else {
                    if (CellTracker.debugEnabled)
                        Log.i("onDataActivity", dataActivity);
                }
                break;
        }
    }

    /**
     * Records the new type and state and announces them with a toast and optional tone, then
     * writes a DATA row and refreshes the data lines.
     */
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        tracker.nowMs = tracker.lastNetworkMs = System.currentTimeMillis();
        tracker.networkType = networkType;
        tracker.dataConnectionState = state;
        String dataState = "DATA " + tracker.connectionStateName(state) + " " + tracker.networkTypeName(networkType);
        int networkTypeCode = CellTracker.soundEnabled ? mapNetworkTypeCode(state, networkType) : -1;
        tracker.showToast(dataState, Toast.LENGTH_LONG, networkTypeCode);
        if (CellTracker.debugEnabled)
            Log.i("onDataConnectionState", dataState);
        // Leaving LTE sets the LTE readings to -1 so no stale values are shown or written;
        // entering LTE sets isLte at once rather than at the next signal update.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            // clear any stale values
            tracker.lteRsrp = tracker.lteSs = tracker.lteRsrq = tracker.lteCqi = tracker.lteTa = -1;
        } else {
            tracker.isLte = true;
        }
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null)
            tracker.writeCellRow(WriteReason.DATA);
        if (tracker.autoCenter)
            tracker.centerOnBase(false);
        tracker.updateLine23(true);
        tracker.updateLine10(false);
        tracker.updateLine11(false);
    }

}
