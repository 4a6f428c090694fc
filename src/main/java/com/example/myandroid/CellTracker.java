/*
 * Samples the phone's serving and neighbouring cells, signal readings, location, battery and
 * network state, shows them on eleven text lines over a map, and appends them as rows to CSV logs
 * on external storage. Telephony, location, GPS status and NMEA callbacks, broadcast receivers and
 * handler tasks all write shared instance fields. The updateLineN methods and buildCellRow read
 * those fields, so a value stored by one callback appears in the next redraw or cell row,
 * whichever source triggers it. Hidden platform members are looked up by reflection in onCreate
 * and used only when found. Listeners start in onResume and stop in onPause, while log files stay
 * open until a save, destroy, exit or crash closes them.
 */
package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Extends the maps library's MapActivity, which requires isRouteDisplayed. Many fields are
 * package-visible, and StateReceiver, PhoneStateHandler, LocationUpdateListener,
 * NmeaSentenceListener and MarkerOverlay each receive this activity when they are constructed.
 */
public class CellTracker extends MapActivity {
    static boolean debugEnabled = false;

    /**
     * The want flags say which runtime permissions to ask for, and a refusal clears the matching
     * one. The granted flags are set by ensurePermissions or onRequestPermissionsResult and gate
     * file setup, listeners and phone queries in onResume. All six are static, so they keep their
     * values across activity instances in the same process.
     */
    private static boolean wantFineLocation = true; //  variables for permissions needed at runtime
    private static boolean wantWriteStorage = true;
    private static boolean wantReadPhoneState = true;
    private static boolean fineLocationGranted = false;
    private static boolean storageGranted = false;
    private static boolean phoneStateGranted = false;

    /**
     * These switches are static. cellWriteEnabled, gpsWriteEnabled, nmeaWriteEnabled and
     * soundEnabled are persisted by saveState, and restoreState reloads them on every resume,
     * replacing the values shown here.
     */
    static boolean cellWriteEnabled = true;         // enable/disable writing cell data file
    static boolean gpsWriteEnabled = true;          // enable/disable writing GPS data file
    static boolean nmeaWriteEnabled = true;         // enable/disable writing NMEA data file
    static boolean cellInfoPollEnabled = true;      // enable/disable getAllCellInfo polling
    static boolean cellLocationRequestEnabled = true;// enable/disable requestCellLocationUpdate
    private static boolean gpsSatDetailEnabled = true;       // enable/disable writing GPS satellite details
    static boolean soundEnabled = false;            // enable/disable tones
    private static boolean mmapRequestEnabled = true; // enable/disable writing MMAP location
    static boolean debugMenuEnabled = false;        // enable/disable debug menu

    /**
     * Zero in both coordinates means no phone position yet. convertBaseLatLon and updateLine6 test
     * both for zero before using them, and buildCellRow writes them unconditionally.
     */
    static double refLatitude = 0.0;  // last phone latitude
    static double refLongitude = 0.0; // last phone longitude
    /**
     * distanceMeters and bearingLabel compute it from the latitudes of their first call and reuse
     * it unchanged for every later call while the process runs.
     */
    private static double refCosine = 0.0; // cosine of the mean latitude, set on first use

    /**
     * Created on demand by makeAppDir and makeSubDir, then cached. Because they are static, a
     * later activity instance in the same process reuses them without rebuilding the paths.
     */
    public static File externalDir = null;	// external storage directory
    public static File appSubDir = null;    // .../CellTracker/
    public static File cellLogDir = null;	// .../CellTracker/cell
    public static File gpsLogDir = null;	// .../CellTracker/gps
    public static File crashLogDir = null;	// .../CellTracker/crash

    /**
     * Each updateLineN appends SPINNER_FRAMES[counter++ & 3], so the last character turns with
     * every redraw. The mask keeps the index in 0..3 even after an int counter wraps around to
     * negative values.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
    /**
     * Indexed by sectorDigit 0..3 in updateLine1. Index 0 is blank, which is what an unknown
     * sector shows.
     */
    private static final String[] CELL_SECTOR_NAMES = {"  ", "SW", "NW", "E "};
    /**
     * Indexed by sideIndex + 1, so -1 shows R, 0 shows a blank and 1 shows L.
     */
    private static final String[] SIDE_NAMES = {"R", " ", "L"};
    /**
     * Passed to BaseStationTable in onResume. The table is loaded only while baseStationCount is
     * still negative, so at most once per activity instance.
     */
    private static String baseStationFileName = "base_station_coordinates.csv";
    double bsLatitude;				// Base Station Latitude
    double bsLongitude;			    // Base Station Longitude
    private File cellFile;          // .../CellTracker/cell/cell_<timestamp>.csv
    private File crashFile;         // .../CellTracker/crash/crash_<timestamp>.txt
    double mmapLatitude;			// MMAP Latitude
    double mmapLongitude;			// MMAP Longitude
    float batteryTemp;    // Battery temperature
    float batteryVoltage; // Battery voltage
    private File gpsFile;          // .../CellTracker/gps/gps_<timestamp>.csv
    int plugType;		// USB power, AC power, Etc
    /**
     * Holds both the base item and the MMAP item. Each is removed and re-added whenever its
     * position or label changes.
     */
    private MarkerOverlay markerOverlay;
    /**
     * Set by guessCdmaSector and guessGsmSector to the bit field the sector digit was taken from.
     * For example, 0xF00 means bits 8..11 of the id, and 0 means no field was used.
     */
    int sectorMask;			// sector bits (0 if none)
    int batteryLevel;		// Battery charge level
    Menu optionsMenu;
    int mmapRadius;        // MMAP location error
    int mmapStatus;		// MMAP status code
    private String cellFileName;    // cell_<timestamp>.csv
    private String crashFileName;   // crash_<timestamp>.txt
    private String gpsFileName;     // gps_<timestamp>.csv
    String batteryStatus;	// Battery "good", "dead", etc
    int sectorDigit; //  0 (unknown) to 3
    int lastSector;
    private ActionBar actionBar;
    boolean fixedPosition;	// true if base position was corrected using the phone position
    boolean baseKnown;		// At least one of the methods gave a base position
    boolean cellIdChanged;
    boolean sectorChanged;
    boolean fromTable;		// Got Base Station Lat Lon from table
    /**
     * Persisted under the key Centering. Turning it on from either menu form also recenters the
     * map at once through centerOnBase(true).
     */
    boolean autoCenter = true;

    private TextView line1View = null;   // Cell Network
    private TextView line2View = null;   // Signal
    private TextView line3View = null;   // Channel / network type
    private TextView line4View = null;   // Phone GPS
    private TextView line5View = null;  // Accuracy
    private TextView line6View = null;   //Base Station
    private TextView line7View = null;  // MMAP
    private TextView line8View = null;   // IP Address
    private TextView line9View = null;   // Battery
    private TextView line10View = null;  // Cell Type
    private TextView line11View = null;  // LTE data

    /**
     * True while an allCellInfoTask is queued, so the touch, dim and resume paths do not queue a
     * second poll. The task clears it after it runs.
     */
    boolean cellInfoPending = false;

    /**
     * Pairs the registration in onResume with the unregisterReceiver in onPause. Unregistering a
     * receiver that is not registered throws an IllegalArgumentException.
     */
    private boolean stateReceiverRegistered = false;
    private SharedPreferences prefs = null;
    private PackageManager packageManager = null;
    private String packageName = null;
    private TelephonyManager telephonyManager = null;
    /**
     * Tracks whether signalListener is registered, so startListeners and stopListeners can each be
     * called again without a second registration or a spurious removal.
     */
    private boolean phoneListenerActive = false;
    /**
     * A value of -1 means the table has not been loaded. After loading, it holds the count
     * returned by load(), and convertBaseLatLon consults the table only while this count is
     * non-zero.
     */
    private int baseStationCount = -1;
    private BaseStationTable baseStationTable = null;

    private int phoneType = 0;		    // 0 (none), 1 (GSM), 2 (CDMA), 3 (SIP)
    int radioType = 0;		    // Cellular radio type: 0 (none), 1 (GSM), 2 (CDMA), 3 (SIP)
    private String networkCountry = ""; // Country code of current network
    private String networkOperator = "";
    private String networkOperatorName = "";
    /**
     * The value -1 means the network operator string has not been parsed yet, or was too short or
     * not numeric.
     */
    int netMcc = -1;		// MCC code of network operator
    int netMnc = -1;		// MNC code of network operator
    int lastNetMnc = -1;
    private String simCountry = "";     // Country code of SIM
    private String simOperator = "";
    private String simOperatorName = "";
    int simMcc = -1;			// MCC code of SIM operator
    int simMnc = -1;			// MNC code of SIM operator
    /**
     * Written only by classifyCarrier, which clears all three on entry. guessCdmaSector and
     * updateLine10 read them right after calling it.
     */
    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    boolean isGsmPhone = false;	// true if GSM phone
    boolean isGsm = false;
    boolean wasLte = false;
    boolean lteDetected = false;	// True if LTE was detected
    boolean isLte = false;

    int cdmaSystemId = 0;		// CDMA System ID (zero if not available)
    int cdmaNetworkId = 0;		// CDMA Network ID (zero if not available)
    int cdmaBaseId = 0;		    // CDMA Base Station Id (zero if not available)
    int lastSystemId = 0;
    int lastNetworkId = 0;
    int lastCdmaBaseId = 0;
    int sideIndex = 0;		    // Cell sector side (-1 .. 1)
    /**
     * Integer.MAX_VALUE marks an unknown coordinate. processCdmaCell also maps out-of-range values
     * to it before convertBaseLatLon runs.
     */
    int rawBsLatitude = Integer.MAX_VALUE; // Base Station Latitude as reported by CDMA network (quarter-second ticks)
    int rawBsLongitude = Integer.MAX_VALUE;  // Base Station Longitude as reported by CDMA network (quarter-second ticks)

    int cdmaDbm = 0;			// CDMA RSSI in dBm
    int cdmaEcio = 0;			// CDMA Ec/Io in tenths of dB
    int gsmLac = 0;			// GSM location area
    int gsmCid = 0;			// GSM cell id
    int gsmPsc = -1;			// 0 to 511 (-1 when not known)
    int lastLac = 0;
    int lastCid = 0;
    int gsmSignal = 0;		// GSM signal level in asu units (99 if invalid)
    int gsmBer = 0;			// GSM Bit Error Rate (99 if invalid)

    int evdoDbm = 0;			//  EV-DO RSSI in dBm
    int evdoEcio = 0;			// EV-DO Ec/Io
    int evdoSnr = 0;			// EV-DO Signal to Noise Ratio

    /**
     * Radio channel numbers read through reflection, -1 when unknown. processCdmaCell resets the
     * GSM and WCDMA ones. updateLine23 and the ARFCN column use the first non-negative value in
     * the order LTE, WCDMA, GSM.
     */
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    boolean showExtras = false;
    boolean gpsFix = false;
    boolean lastGpsFix = false;
    private String localIp = null;
    private String publicIp = null;
    /**
     * The cause of the last cell row written. writeCellRow uses it to skip a TOUCH row that
     * directly follows another TOUCH row.
     */
    private WriteReason lastWriteReason = WriteReason.NOREASON;
    boolean wifiLocation = false;

    /**
     * resetScreenDimTimer ignores calls made within 1 s of this time. screenDimTask sets it back
     * to 0.
     */
    private long lastLongClickMs = 0;  // Set to system time of long click
    /**
     * Event time, in uptime milliseconds, of the previous touch event. dispatchTouchEvent acts on
     * a touch only after a gap of more than 1 s.
     */
    private long lastTouchMs = 0;

    // CDMA SID IDs assigned to the various cellular network operators
    int usCellularSids[] = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    /**
     * classifyCarrier checks sprintSids, then verizonSids, then usCellularSids, and stops at the
     * first table that contains the SID.
     */
    int verizonSids[] = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    int sprintSids[] = {4106};

    ConnectivityManager connectivityManager = null;

    /**
     * Identity of the current cell from LTE, GSM or WCDMA info. buildCellRow leaves a column empty
     * for any of these that is not above zero.
     */
    int cellMcc = -1;
    int cellMnc = -1;
    int cellTac = 0;
    int cellCi = 0;

    private int cellPci = 0;
    /**
     * timingAdvance comes from the public getter and is -1 when unavailable. lteTa holds the
     * separately reflected field value.
     */
    private int timingAdvance = 0;
    int lteSs = -1;      // invalid value is -1
    int lteRsrp = -1;    // invalid value is -1
    int lteRsrq = -1;    // invalid value is -1
    int lteRssnr = -1;   // invalid value is -1
    int lteCqi = -1;     // invalid value is -1
    int lteTa = -1;      // invalid value is -1
    private int tdScdmaDbm = -1;
    int networkType = 0;
    int dataConnectionState = 0;

    String providerName = null;	// Location provider name
    String networkLocationType = null;
    String networkLocationSource = null;
    String travelState = null;

    private LocationManager locationManager = null;
    private boolean locationUpdatesActive = false;

    double altitudeM = 0;		// Current altitude (meters)
    float accuracyM = 0;		// Current accuracy (meters)
    float speedMs = 0;		// Current speed (meters/second)
    float bearingDeg = 0;		// Current bearing (degrees)
    String defaultProvider = "none";   // no location received
    double prevLatitude = 0;
    double prevLongitude = 0;
    double baseDistance = 0;		// distance meters to Base Station (if known)
    int smallMoveCount = 0;
    int fixCount = 0;

    /**
     * zoomLevel is the saved zoom, which restoreState loads and firstFixTask applies. currentZoom
     * is read back from the map before saving.
     */
    private int zoomLevel = 0;
    private int currentZoom = 0;
    private boolean satelliteView = true;
    /**
     * largeStep chooses 100 m instead of 20 m and longTime chooses 10 s instead of 2 s as the
     * minimum distance and interval for location updates, in both startListeners and setGpsParams.
     */
    private boolean largeStep = false;
    private boolean longTime = false;
    /**
     * Reference time for the age columns of a cell row. buildCellRow subtracts each lastXxxMs
     * value from it.
     */
    long nowMs = 0;
    long lastCellChangeMs = 0;  // When we last had Cell info
    long lastSignalMs = 0; // When we last had signal info
    long lastNetworkMs = 0; // When we last had network type
    long lastGpsMs = 0;    // When we last had GPS info

    private boolean gpsStatusListenerActive = false;
    private boolean nmeaListenerActive = false;

    //
    //  Cell data file fields
    //
    FileOutputStream cellStream = null;  // this file has the cell towers
    FileOutputStream gpsStream = null;   // this file has the GPS and NMEA lines
    private FileOutputStream crashStream = null;  // this file has the exception info
    private int cellRowIndex = 0;            // number of rows written with this instance of app
    private int cellRowCount = 0;            // number of rows written to this file
    private int gpsRowIndex = 0;            // number of rows written with this instance of app
    private int gpsRowCount = 0;            // number of rows written to this file

    //
    // The following variables keep track of the movement of the heartbeat indicator
    //
    private int line1Spinner = 0;	// Rotating spinner frames for Line1
    private int line2Spinner = 0;	// Rotating spinner frames for Line2
    private int line3Spinner = 0;	// Rotating spinner frames for Line3
    int line4Spinner = 0;
    private int line9Spinner = 0;	// Rotating spinner frames for Line9
    private int line6Spinner = 0;	// Rotating spinner frames for Line6
    private int line5Spinner = 0;	// Rotating spinner frames for Line5
    private int line7Spinner = 0;	// Rotating spinner frames for Line7
    private int line10Spinner = 0;	// Rotating spinner frames for Line10
    private int line11Spinner = 0;	// Rotating spinner frames for Line11
    private int line8Spinner = 0;	// Rotating spinner frames for Line8

    int gpsSatsUsed = 0;		// count of satellites used in GPS fix
    private int gpsSatsInView = 0;	// count of satellites in view (received GpsStatus)
    private int lastSatsUsed = 0;	// count of satellites used in GPS fix
    private int lastSatsInView = 0;	// count of satellites in view (received GpsStatus)
    /**
     * Cleared together with the satellite counts whenever GPS starts or stops.
     */
    private int gpsResetA = 0;
    private int gpsResetB = 0;


    /**
     * Re-entry guards for writeCellRow and writeGpsRow. A call that finds its flag set logs an
     * error and returns false without writing.
     */
    private boolean cellWriteBusy = false;
    private boolean gpsWriteBusy = false;

    private MapView mapView = null;
    private MapController mapController = null;
    private MyLocationOverlay myLocationOverlay = null;
    /**
     * Tracks whether myLocationOverlay is enabled, so initOverlay, startupOverlay and
     * shutdownOverlay each switch it only once.
     */
    private boolean myLocationEnabled = false;
    /**
     * Target point for centerOnBase, which returns at once while it is null.
     */
    GeoPoint baseGeoPoint = null;

    /**
     * Cached text of a line, so a partial redraw can reuse it and only append a new count or
     * spinner. line2Text and line4Text are cleared after their combined log entry.
     */
    private String line1Text = "";
    private String line2Text = "";
    private String line4Text = "";
    private String line5Text = "";

    /**
     * Latitude and longitude keep five decimals, for example 37.4 prints as 37.40000. Speed keeps
     * two decimals.
     */
    DecimalFormat latitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat longitudeFormat = new DecimalFormat("###0.00000");
    DecimalFormat speedDecimalFormat = new DecimalFormat("#0.00");

    /**
     * Created in onCreate on the main thread. Worker threads post their UI updates through it, and
     * it runs the delayed poll, dim and exit tasks.
     */
    Handler mainHandler = null;
    private ToneGenerator toneGenerator = null;
    /**
     * Hidden platform members found by initReflection. Each stays null when its lookup fails, and
     * most users test for null before invoking.
     */
    private Method getTimeStampTypeMethod = null;
    private Method timeStampTypeToStringMethod = null;
    private Method getNetworkTypeNameMethod = null;
    private Method getNetworkClassMethod = null;
    private Method getPhoneTypeMethod = null;
    private Method lteSignalStrengthMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method lteTaMethod = null;
    private Method tdScdmaDbmMethod = null;

    /**
     * Looked up only below API 21, and left package-visible.
     */
    Method lteCellIdMethod = null;
    Method lteTacMethod = null;

    private Method gsmArfcnMethod = null;
    private Method gsmBsicMethod = null;
    private Method lteEarfcnMethod = null;
    private Method wcdmaUarfcnMethod = null;

    // Object Field
    private Field lteSignalStrengthField = null;
    /**
     * Private fields of CellSignalStrengthLte read by extractLteReflect. initReflection calls
     * setAccessible on each one it finds.
     */
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field lteTimingAdvanceField = null;

    /**
     * Private fields read by extractGsmSignal and extractWcdmaSignal. The readings from both
     * classes go into the same gsmSignal and gsmBer fields.
     */
    private Field gsmSignalField = null;
    private Field gsmBerField = null;
    private Field wcdmaSignalField = null;
    private Field wcdmaBerField = null;

    /**
     * Index 0 is the plain icon and 1 to 3 are variants. showBaseOverlay and showMmapOverlay pick
     * one by sector digit, falling back to index 0.
     */
    Drawable[] baseIcons = new Drawable[4];
    Drawable[] mmapIcons = new Drawable[4];
    OverlayItem baseOverlayItem = null;
    OverlayItem mmapOverlayItem = null;

    /**
     * Circle overlay around the MMAP position. It is replaced with each new MMAP marker and
     * removed when the marker is hidden.
     */
    SectorOverlay sectorOverlay = null;

    private int dbgLteB = 0;
    private int dbgWcdmaB = 0;
    private int dbgGsmB = 0;
    private int dbgCdmaB = 0;

    private int dbgLteA = 0;
    private int dbgWcdmaA = 0;
    private int dbgGsmA = 0;
    private int dbgCdmaA = 0;

    SignalStrength signalStrength = null;
    CellLocation cellLocation = null;

    /**
     * Installed as the default handler for every thread in onCreate. It writes the program version
     * and each exception in the cause chain, with its stack frames, to a crash file. It then notes
     * the crash file name in the cell log and calls exitApp. Because the cause is null, exitApp
     * writes an EXIT row, closes the logs, saves preferences and ends the process at once.
     */
    private Thread.UncaughtExceptionHandler crashHandler = (t, e) -> {
        try {
            // Opens a crash file only if storage is granted and none is open yet. If no file
            // opens, writeCrashString still logs in debug mode and returns false, so the handler
            // carries on.
            setupCrashFile("crash");
            writeCrashString("CellTracker " + versionString() + "\n\n");
            // Walks the getCause links from the thrown exception downward. The first entry is
            // labelled Unhandled exception and each nested one Caused by.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause == e) writeCrashString("Unhandled exception: ");
                else writeCrashString("Caused by: ");
                writeCrashString(cause + "\n\n");
                for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
                    // Each frame is written as file name, colon, line number, then the method name
                    // followed by ().
                    writeCrashString(stackTraceElement.getFileName() + ":"
                            + stackTraceElement.getLineNumber()
                            + ">> "
                            + stackTraceElement.getMethodName() + "()\n");
                }
                writeCrashString("\n");
            }
            closeCrashFile();

        } catch (Exception ignored) {
            Log.e("Unhandled exception", "Exception", ignored);
        }
        // The note goes into the cell log before exitApp writes its last row and closes the file.
        if (cellWriteEnabled) {
            if (cellStream != null) {
                writeCellString("// Uncaught Exception " + e + " wrote to " + crashFileName + "\n");
            }
        }
        exitApp(null, WriteReason.EXIT);

    };  // end crashHandler

    /**
     * Polls getAllCellInfo on the main handler and feeds the list through processCellInfos, which
     * only logs a null or empty list. Clearing cellInfoPending afterwards lets the next touch, dim
     * or resume queue another poll.
     */
    Runnable allCellInfoTask = () -> {
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
        processCellInfos(cellInfos, true);
        cellInfoPending = false;
    };

    /**
     * Runs 60 s after the last resetScreenDimTimer. It drops brightness to 0 but keeps the screen
     * on, so data keeps flowing with the display dark. It then queues a cell-info poll 30 s later
     * and asks for a cell location update.
     */
    private Runnable screenDimTask = new Runnable() {
        public void run() {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.screenBrightness = 0;
            getWindow().setAttributes(lp);
            // Clearing this lets the next touch restore brightness at once, instead of being
            // ignored for 1 s as after a long-press.
            lastLongClickMs = 0;
            if (debugEnabled) Log.i("screenDimTaskRun", "Screen dimmed");
            if (cellInfoPollEnabled) {
                if (!cellInfoPending) {
                    // removeCallbacks first, so at most one poll is queued even if the pending
                    // flag was cleared elsewhere.
                    mainHandler.removeCallbacks(allCellInfoTask);
                    mainHandler.postDelayed(allCellInfoTask, 30000);
                    if (debugEnabled)
                        Log.i("screenDimTaskRun", "Posting call to getAllCellInfos (from screenDimTask)");
                    cellInfoPending = true;
                }
                if (cellLocationRequestEnabled) {
                    CellLocation.requestLocationUpdate();
                }
            }

        } // end run()
    }; // end screenDimTask

    private View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (!actionBar.isShowing()) actionBar.show();
            return true;
        }
    };

    private View.OnLongClickListener dimLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.screenBrightness = 0;
            getWindow().setAttributes(lp);
            mainHandler.removeCallbacks(screenDimTask);
            lastLongClickMs = System.currentTimeMillis();
            if (debugEnabled) Log.i("mLongClickLastListener", "Screen Dimmed");
            // With debugMenuEnabled, the integer division by zero throws an ArithmeticException on
            // the main thread, which then goes through crashHandler and exits.
            if (debugMenuEnabled) {
                int dum = 1 / 0; // cause crash
            }
            return true;
        }
    };

    // runs on the first location fix: restore map mode and zoom, center on the phone
    private Runnable firstFixTask = () -> {
        mapView.setSatellite(satelliteView);
        mapController.animateTo(myLocationOverlay.getMyLocation());
        // zoomLevel comes from restoreState. setZoom is skipped when the map already shows that
        // zoom.
        currentZoom = mapView.getZoomLevel();
        if (debugEnabled) Log.i("onFirstFixRun", "mZoomOld " + currentZoom + " to mZoom " + zoomLevel);
        if (currentZoom != zoomLevel) {
            mapController.setZoom(zoomLevel);
            if (debugEnabled) Log.i("onFirstFixRun", "adjusting zoom " + currentZoom + " to " + zoomLevel);
            currentZoom = zoomLevel;
        }
        mapView.preLoad();
    };

    /**
     * Each helper is given this activity and updates its fields. The receiver is registered in
     * onResume and unregistered in onPause.
     */
    BroadcastReceiver stateReceiver = new StateReceiver(this);
    private PhoneStateListener signalListener = new PhoneStateHandler(this);
    private LocationListener locationListener = new LocationUpdateListener(this);

    private GpsStatus.Listener gpsStatusListener = event -> {
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                gpsSatsUsed = 0;
                gpsSatsInView = 0;
                gpsResetA = 0;
                gpsResetB = 0;
                if (debugEnabled) Log.v("onGpsStatusChanged", "GPS SL STARTED" + " " + "(Status Listener)");
                if (gpsWriteEnabled && gpsStream != null) writeGpsRow("GPS SL STARTED" + "\n");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsSatsUsed = 0;
                gpsSatsInView = 0;
                gpsResetA = 0;
                gpsResetB = 0;
                if (debugEnabled) Log.v("onGpsStatusChanged", "GPS SL STOPPED" + " " + "(Status Listener)");
                if (gpsWriteEnabled && gpsStream != null) writeGpsRow("GPS SL STOPPED" + "\n");
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX: {
                // getTimeToFirstFix is in milliseconds, so 12345 is logged as 12.345 sec.
                String message = "GPS SL TimetoFirstFix " + gpsStatus.getTimeToFirstFix() / 1000.0 + " sec";
                if (debugEnabled) Log.v("onGpsStatusChanged", message + " (Status Listener)");
                if (gpsWriteEnabled && gpsStream != null) writeGpsRow(message + "\n");
                break;
            }
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                int nEphemeris = 0;
                int nAlmanac = 0;
                int nUsed = 0;
                int nTotal = 0;
                for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                    if (satellite.usedInFix()) nUsed++;
                    if (satellite.hasAlmanac()) nAlmanac++;
                    if (satellite.hasEphemeris()) nEphemeris++;
                    nTotal++;
                }
                gpsSatsInView = nTotal;
                gpsSatsUsed = nUsed;
                String message = "GPS SL List of " + gpsSatsInView + " satellites (" + nUsed + " used in fix):";
                if (gpsWriteEnabled && gpsStream != null) writeGpsRow(message + "\n");
                if (gpsSatDetailEnabled) {
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                        StringBuilder printer = new StringBuilder(128);
                        int prn = satellite.getPrn();
                        float snr = satellite.getSnr();
                        float azimuth = satellite.getAzimuth();
                        float elevation = satellite.getElevation();
                        boolean usedInFix = satellite.usedInFix();
                        boolean hasAlmanac = satellite.hasAlmanac();
                        boolean hasEphemeris = satellite.hasEphemeris();
                        // Builds a fixed-width row such as "GPS PR  7 A=Y E=Y U=N SNR  9 azi  45.0
                        // ele  8.0". Numbers below 10, or below 100 for azimuth, get leading
                        // spaces so the columns line up.
                        printer.append("GPS PR ");
                        if (prn < 10) printer.append(" ");
                        printer.append(prn);
                        printer.append(" A=");
                        printer.append(hasAlmanac ? "Y" : "N");
                        printer.append(" E=");
                        printer.append(hasEphemeris ? "Y" : "N");
                        printer.append(" U=");
                        printer.append(usedInFix ? "Y" : "N");
                        printer.append(" SNR ");
                        // Whole SNR values print without a decimal point, for example 9.0 prints
                        // as 9, while fractional ones print as floats such as 23.5.
                        if (isWhole(snr)) {
                            if (snr < 10.0F) printer.append(" ");
                            printer.append((int) snr);
                        } else {
                            printer.append(snr);
                        }
                        printer.append(" azi ");
                        if (azimuth < 10.0F) printer.append("  ");
                        else if (azimuth < 100.0F) printer.append(" ");
                        printer.append(azimuth);
                        printer.append(" ele ");
                        if (elevation < 10.0F) printer.append(" ");
                        String line = printer.append(elevation).toString();
                        if (gpsWriteEnabled && gpsStream != null) writeGpsRow(line + "\n");
                    }
                }
                // Skips the redraw when both counts match the last ones. Otherwise
                // updateLine5(false) reuses the cached accuracy text and appends the new counts.
                if (gpsSatsInView == lastSatsInView && gpsSatsUsed == lastSatsUsed) break;
                updateLine5(false);
                lastSatsInView = gpsSatsInView;
                lastSatsUsed = gpsSatsUsed;
                break;
            }
            default:
                break;
        }
    };

    private GpsStatus.NmeaListener nmeaListener = new NmeaSentenceListener(this);

    /**
     * updateLine7 indexes this array with status + 6 for statuses -6..1. That gives -6 IDLE, -5
     * I/O EXP, -4 PROTOCOL, -3 MALFORMED, -2 TIMEOUT, -1 SEARCHING and 1 NOT FOUND. Status 0 is
     * shown as coordinates instead of the name OK.
     */
    String[] mmapStatusNames = {"IDLE", "I/O EXP", "PROTOCOL", "MALFORMED", "TIMEOUT", "SEARCHING", "OK", "NOT FOUND"};

    /**
     * Used by exitApp for a delayed exit after a toast. runFinalization followed by exit(0) ends
     * the whole process, not just this activity.
     */
    private Runnable exitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    /**
     * The version and revision are written at the start of each MMAP request. A reply carrying
     * different values is only logged, not rejected. mmapFlag is overwritten by writeMmapRequest
     * for each request.
     */
    int mmapProtocolVersion = 21;
    int mmapProtocolRevision = 27;
    int mmapFlag = 4;
    /**
     * Endpoints for the base-station position request and for the public address check. Both are
     * contacted only from worker threads.
     */
    String mmapServerUrl = "https://www.google.com/glm/mmap";
    String ipCheckUrl = "http://www.icanhazip.com";

    // ****** Main Overrides ******

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. recoverState applies bundle values before the layout, and onResume
        // later replaces them from preferences. setContentView must precede every findViewById,
        // and setupMapView must run before the marker overlay is added to the map's overlay list.
        // Files, listeners and receivers are not started here but in onResume.
        if (debugEnabled) Log.i("onCreate", "******************************************** onCreate");

        if (debugEnabled) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);

        if (!debugEnabled) debugMenuEnabled = false; // ensures debug menu is off
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            recoverState(savedInstanceState);
        }
        setContentView(R.layout.main);

        // The activity's private preference file, which saveState and restoreState share.
        prefs = getPreferences(MODE_PRIVATE);
        // Bound to the main thread's looper because onCreate runs there, so posted tasks may touch
        // views.
        mainHandler = new Handler();

        packageManager = getPackageManager();
        packageName = getPackageName();
        if (debugEnabled) Log.d("onCreate", "PackageName " + packageName);
        // On API 23 and up this may show a permission dialog. The answers arrive later in
        // onRequestPermissionsResult.
        ensurePermissions();

        initTextViews();
        initSystemServices();
        logDeviceInfo();

        setupMapView();

        actionBar = getActionBar ();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled (false);

        findViewById(R.id.txt_message_1).setOnLongClickListener(menuLongClickListener);
        findViewById(R.id.txt_message_9).setOnLongClickListener(dimLongClickListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(dimLongClickListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(dimLongClickListener);

        // Keeps the screen on while the activity is visible. Dimming only lowers brightness and
        // never lets the screen turn off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();

        // Replaces the process-wide default handler, so an uncaught exception on any thread,
        // including the network worker threads, ends in crashHandler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        initReflection();

        List<Overlay> mapOverlays = mapView.getOverlays();
        // Now initialize the marker overlay layer and add it to the map overlays list
        if (Build.VERSION.SDK_INT >= 21) {
            // Context.getDrawable exists from API 21, and older releases use
            // Resources.getDrawable. Both branches fill the same four slots of each array.
            baseIcons[0] = this.getDrawable(R.drawable.circlered_small);
            baseIcons[1] = this.getDrawable(R.drawable.circlered_small_030);
            baseIcons[2] = this.getDrawable(R.drawable.circlered_small_150);
            baseIcons[3] = this.getDrawable(R.drawable.circlered_small_270);
            mmapIcons[0] = this.getDrawable(R.drawable.cat_favicon_transparent);
            mmapIcons[1] = this.getDrawable(R.drawable.cat_favicon_030);
            mmapIcons[2] = this.getDrawable(R.drawable.cat_favicon_150);
            mmapIcons[3] = this.getDrawable(R.drawable.cat_favicon_270);
        } else {
            Resources resources = getResources();
            baseIcons[0] = resources.getDrawable(R.drawable.circlered_small);
            baseIcons[1] = resources.getDrawable(R.drawable.circlered_small_030);
            baseIcons[2] = resources.getDrawable(R.drawable.circlered_small_150);
            baseIcons[3] = resources.getDrawable(R.drawable.circlered_small_270);
            mmapIcons[0] = resources.getDrawable(R.drawable.cat_favicon_transparent);
            mmapIcons[1] = resources.getDrawable(R.drawable.cat_favicon_030);
            mmapIcons[2] = resources.getDrawable(R.drawable.cat_favicon_150);
            mmapIcons[3] = resources.getDrawable(R.drawable.cat_favicon_270);
        }

        // MarkerOverlay is given the plain base icon and this activity. Both marker items are
        // later added to it by showBaseOverlay and showMmapOverlay.
        markerOverlay = new MarkerOverlay(baseIcons[0], this);
        mapOverlays.add(markerOverlay);
    }

    /**
     * On API 23 and up, it records which wanted permissions are already held and asks for the rest
     * in one request with code 0. Below API 23 permissions are granted at install time, so each
     * wanted one is simply marked granted.
     */
    private void ensurePermissions() {

        Log.v("getPermissions", "in getPermissions()");
        if (Build.VERSION.SDK_INT >= 23) {
            int nReq = 0;
            // The array is sized for more than the three possible requests, and copyOf trims it to
            // nReq so no null entry reaches requestPermissions. For example, with only storage
            // missing nReq is 1, and a one-element array is sent.
            String[] permList = new String[4];
            if (wantFineLocation) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted = true;
                } else {
                    permList[nReq++] = Manifest.permission.ACCESS_FINE_LOCATION;
                }
            }
            if (wantWriteStorage) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                } else {
                    permList[nReq++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            }
            if (wantReadPhoneState) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    phoneStateGranted = true;
                } else {
                    permList[nReq++] = Manifest.permission.READ_PHONE_STATE;
                }
            }
            if (nReq > 0) {
                Log.d("getPermissions", "Need to ask for " + nReq + " permissions");
                if (nReq < permList.length) permList = Arrays.copyOf(permList, nReq);
                for (String pString : permList) {
                    Log.e("getPermissions", pString);
                }
                requestPermissions(permList, 0);
            }
        } else {
            if (wantFineLocation) fineLocationGranted = true;
            if (wantWriteStorage) storageGranted = true;
            if (wantReadPhoneState) phoneStateGranted = true;
        }
    }

    /**
     * Answers are matched by permission name rather than by position. A grant starts what could
     * not run before: a location grant creates the system services and a storage grant opens the
     * log files. A refusal clears the matching static want flag, so this process does not ask
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w("onRequestPermitResult", "in onRequestPermissionsResult(...) (" + requestCode + ")");
        switch (requestCode) {
            case 0:
                int nPerm = grantResults.length;
                Log.w("onRequestPermitResult", "requestCode=" + requestCode
                        + " for " + nPerm + " permissions");
                for (int ii = 0; ii < nPerm; ii++) {
                    String permString = permissions[ii];
                    if (permString.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                            Log.w("onRequestPermitResult", "Access Location Permission granted (" + ii + ")");
                            fineLocationGranted = true;
                            // initSystemServices only fetches managers that are not yet set. The
                            // listeners themselves are started by startListeners.
                            initSystemServices(); // now able to get location manager
                        } else {
                            Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location");
                            wantFineLocation = false;
                        }
                    }
                    else if (permString.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                            Log.w("onRequestPermitResult", "Write Storage Permission granted (" + ii + ")");
                            storageGranted = true;
                            // setupFiles also writes a RESUME row into the newly opened cell file.
                            setupFiles();  // now able to open log files
                        } else {
                            Log.e("onRequestPermitResult", "You must grant WRITE_EXTERNAL_STORAGE permission to write log files");
                            wantWriteStorage = false;
                        }
                    }
                    else if (permString.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                            Log.w("onRequestPermitResult", "Read Phone State Permission granted (" + ii + ")");
                            phoneStateGranted = true;
                        } else {
                            Log.e("onRequestPermitResult", "You must grant READ_PHONE_STATE permission to read phone state");
                            wantReadPhoneState = false;
                        }
                    }
                }
                break;

            default:
                Log.e("onRequestPermitResult", "Unexpected requestCode " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults); // let system handle this

        }
    }

    /**
     * Looks up hidden platform members once. Each try block covers one class, so a missing member
     * leaves it and every later member of the same block null, while the other blocks still run.
     * Failures are logged, not thrown, and the verbose switch only controls logging of the members
     * found.
     */
    private void initReflection() {
        // Using reflection to access hidden data
        final boolean verbose = false; // logging of the found members is switched off

        try {
            lteSignalStrengthMethod =
                    SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (verbose) Log.v("getByReflection", lteSignalStrengthMethod.toString());
            lteRsrpMethod =
                    SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if (verbose) Log.v("getByReflection", lteRsrpMethod.toString());
            lteRsrqMethod =
                    SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if (verbose) Log.v("getByReflection", lteRsrqMethod.toString());
            lteRssnrMethod =
                    SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if (verbose) Log.v("getByReflection", lteRssnrMethod.toString());
            lteCqiMethod =
                    SignalStrength.class.getDeclaredMethod("getLteCqi");
            if (verbose) Log.v("getByReflection", lteCqiMethod.toString());
            tdScdmaDbmMethod =
                    SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if (verbose) Log.v("getByReflection", tdScdmaDbmMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength " + e);
        }

        try {
            lteSignalStrengthField =
                    CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            // These members are private fields, so setAccessible is needed before Field.get can
            // read them.
            lteSignalStrengthField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteSignalStrengthField.toString());
            lteRsrpField =
                    CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            lteRsrpField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteRsrpField.toString());
            lteRsrqField =
                    CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            lteRsrqField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteRsrqField.toString());
            lteRssnrField =
                    CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            lteRssnrField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteRssnrField.toString());
            lteCqiField =
                    CellSignalStrengthLte.class.getDeclaredField("mCqi");
            lteCqiField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteCqiField.toString());
            lteTimingAdvanceField =
                    CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            lteTimingAdvanceField.setAccessible(true);
            if (verbose) Log.v("getByReflection", lteTimingAdvanceField.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte " + e);
        }

        try {
            gsmSignalField =
                    CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalField.setAccessible(true);
            if (verbose) Log.v("getByReflection", gsmSignalField.toString());
            gsmBerField =
                    CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBerField.setAccessible(true);
            if (verbose) Log.v("getByReflection", gsmBerField.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm " + e);
        }

        // CellSignalStrengthWcdma exists from API 18, which matches the guard in processWcdmaCell.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                wcdmaSignalField =
                        CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalField.setAccessible(true);
                if (verbose) Log.v("getByReflection", wcdmaSignalField.toString());
                wcdmaBerField =
                        CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBerField.setAccessible(true);
                if (verbose) Log.v("getByReflection", wcdmaBerField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma " + e);
            }
        }

        // The LTE getters of CdmaCellLocation are looked up only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                lteCellIdMethod =
                        CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (verbose) Log.v("getByReflection", lteCellIdMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + e);
            }

            try {
                lteTacMethod =
                        CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (verbose) Log.v("getByReflection", lteTacMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + e);
            }
        }

        // When these lookups fail, networkGeneration falls back to its own type lists,
        // networkTypeName returns "unknown", and updatePhoneType keeps the public phone type.
        try {
            // Access hidden method
            getNetworkClassMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (verbose) Log.v("getByReflection", getNetworkClassMethod.toString());
            getNetworkTypeNameMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (verbose) Log.v("getByReflection", getNetworkTypeNameMethod.toString());

            getPhoneTypeMethod =
                    TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (verbose) Log.v("getByReflection", getPhoneTypeMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager " + e + " " + e.getCause());
        }

        try {
            // Access hidden methods of CellInfo class
            getTimeStampTypeMethod =
                    CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (verbose) Log.v("getByReflection", getTimeStampTypeMethod.toString());
            timeStampTypeToStringMethod =
                    CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            timeStampTypeToStringMethod.setAccessible(true);
            if (verbose) Log.v("getByReflection", timeStampTypeToStringMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo " + e);
        }

        // access hidden methods of CellIdentityGsm class
        try {
            gsmArfcnMethod =
                    CellIdentityGsm.class.getDeclaredMethod("getArfcn");
            if (verbose) Log.v("getByReflection", gsmArfcnMethod.toString());
            gsmBsicMethod =
                    CellIdentityGsm.class.getDeclaredMethod("getBsic");
            if (verbose) Log.v("getByReflection", gsmBsicMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm " + e);
        }

        // access hidden methods of CellIdentityLte class
        try {
            lteEarfcnMethod =
                    CellIdentityLte.class.getDeclaredMethod("getEarfcn");
            if (verbose) Log.v("getByReflection", lteEarfcnMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte " + e);
        }

        // access hidden methods of CellIdentityWcdma class
        try {
            wcdmaUarfcnMethod =
                    CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
            if (verbose) Log.v("getByReflection", wcdmaUarfcnMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma " + e);
        }
    }

    /**
     * Utility method to create a GeoPoint from input lat/lon in decimal degrees.
     */
    final GeoPoint toGeoPoint(double latitude, double longitude) {
        // For example, 37.4219999 becomes 37421999.9 and is rounded to 37422000 microdegrees.
        int latE6 = (int) Math.round(latitude * 1E6);
        int lonE6 = (int) Math.round(1E6 * longitude);
        return new GeoPoint(latE6, lonE6);
    }

    /**
     * Uses integer arithmetic: 625/9 equals 1e6/14400, so ticks * 625 / 9 gives microdegrees
     * truncated toward zero. For example, 14400 ticks gives 9,000,000 / 9 = 1,000,000, which is
     * 1.0°. The product stays within int range up to ±180°, since 2,592,000 × 625 = 1,620,000,000.
     */
    private double ticksToDegrees(int ticks) {
        // converts quarter-second ticks (4 * 60 * 60 times degrees) to decimal degrees
        return (ticks * 625 / 9) / 1E6;
    }

    /**
     * For example, 1.5° becomes 21600 ticks, and 0.00001° becomes 0.144, which rounds to 0.
     */
    private int degreesToTicks(double angle) {
        // converts decimal degrees to quarter-second ticks (4 * 60 * 60 times degrees)
        return (int) Math.round(14400.0 * angle);
    }

    /**
     * Replaces the previous base marker item rather than adding a second one. A drawableIndex
     * outside 0..3 falls back to the plain icon. The item's title is BASE plus the cell label, and
     * its snippet is the two coordinates.
     */
    private void showBaseOverlay(double latDegrees, double lonDegrees, String label, int drawableIndex) {

        GeoPoint offsetGeoPoint = toGeoPoint(latDegrees, lonDegrees);
        // get rid of previous base map overlay if it exists
        if (baseOverlayItem != null) markerOverlay.removeItem(baseOverlayItem);
        // make a new overlay item for the base station that will display the colored dot drawable
        baseOverlayItem = new OverlayItem(offsetGeoPoint, "BASE " + label, latDegrees + " " + lonDegrees);
        Drawable drawable;
        if ((drawableIndex >= 0) && (drawableIndex <= 3)) {
            drawable = baseIcons[drawableIndex];
        } else {
            drawable = baseIcons[0];
        }
        markerOverlay.addItem(baseOverlayItem, drawable);
        if (debugEnabled) Log.i("showOverlayA", label + " " + latDegrees + " " + lonDegrees + " " + drawableIndex);

    }


    /**
     * Works like showBaseOverlay but for the MMAP item. It also replaces the sector circle overlay
     * with one of radiusMeters drawn around the same point.
     */
    private void showMmapOverlay(double latDegrees, double lonDegrees, String label, int drawableIndex, int radiusMeters) {

        GeoPoint offsetGeoPoint = toGeoPoint(latDegrees, lonDegrees);

        if (mmapOverlayItem != null) markerOverlay.removeItem(mmapOverlayItem);
        mmapOverlayItem = new OverlayItem(offsetGeoPoint, "MMAP " + label, latDegrees + " " + lonDegrees);
        Drawable drawable;
        if ((drawableIndex >= 0) && (drawableIndex <= 3)) {
            drawable = mmapIcons[drawableIndex];
        } else {
            drawable = mmapIcons[0];
        }
        markerOverlay.addItem(mmapOverlayItem, drawable);
        if (debugEnabled) Log.i("showOverlayB", label + " " + latDegrees + " " + lonDegrees + " " + drawableIndex);


        List<Overlay> mapOverlays = mapView.getOverlays();
        if (sectorOverlay != null) mapOverlays.remove(sectorOverlay);
        sectorOverlay = new SectorOverlay(latDegrees, lonDegrees, radiusMeters);
        mapOverlays.add(sectorOverlay);
    }

    /**
     * Restores normal brightness and restarts the 60 s dim countdown. Throttled touches and every
     * toast call it.
     */
    private void resetScreenDimTimer() {
        // if long click recent, just leave the screen dim
        if ((lastLongClickMs > 0) && (System.currentTimeMillis() < lastLongClickMs + 1000)) return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // BRIGHTNESS_OVERRIDE_NONE hands brightness control back to the system setting.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        mainHandler.removeCallbacks(screenDimTask);
        mainHandler.postDelayed(screenDimTask, 60 * 1000); //delay for 60 sec.
        if (debugEnabled) Log.i("setupScreenBright", "Screen dimmer timer set for 60 sec");

    }  // end resetScreenDimTimer()

    /**
     * Sees every touch before the views do, and always passes the event on. A touch counts only
     * when more than 1 s of event time has passed since the previous touch event. It then writes a
     * TOUCH row, restores brightness and queues a cell-info poll in 30 s.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        final long eventTime = event.getEventTime();

        // lastTouchMs is updated for every event below, so a continuous drag with events
        // milliseconds apart counts only at its first event. A new action needs a quiet second
        // first.
        if ((lastTouchMs == 0) || eventTime > lastTouchMs + 1000) {
            if (debugEnabled) Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + eventTime);
            if (cellWriteEnabled) {
                if (cellStream != null) {
                    writeCellRow(WriteReason.TOUCH);
                }
            }
            resetScreenDimTimer();
            if (cellInfoPollEnabled) {
                if (!cellInfoPending) {
                    mainHandler.removeCallbacks(allCellInfoTask);
                    mainHandler.postDelayed(allCellInfoTask, 30000);
                    if (debugEnabled)
                        Log.i("dispatchTouchEvent", "Posting call to getAllCellInfos (from dispatchTouchEvent)");
                    cellInfoPending = true;
                }
                if (cellLocationRequestEnabled) {
                    CellLocation.requestLocationUpdate();
                }
            }
        }
        // Recorded even for events that did not count, which is what keeps the throttle window
        // sliding.
        lastTouchMs = eventTime;
        return super.dispatchTouchEvent(event);

    } // end dispatchTouchEvent()

    /**
     * Required by MapActivity. No route is drawn, so it returns false.
     */
    @Override
    public boolean isRouteDisplayed() {
        return false;
    }

    public boolean isLocationDisplayed() {
        return true;
    }

    /**
     * Must run after setContentView. The map starts at zoom 14 until firstFixTask applies the
     * saved zoom, and myLocationOverlay is added to the overlay list here.
     */
    private void setupMapView() {
        if (debugEnabled) Log.d("setupMapView", "in [setupMapView()]...");
        mapView = findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // Capture the controller
        mapController = mapView.getController();
        mapController.setZoom(14);

        // Set up the overlay
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        List<Overlay> overlayList = mapView.getOverlays();
        overlayList.add(myLocationOverlay);
    }

    /**
     * Enables the location overlay only once. With enableLocation, it also registers firstFixTask,
     * which the overlay runs when it gets its first location.
     */
    private void initOverlay(boolean enableLocation) {
        if (debugEnabled) Log.d("initOverlay", "in [initOverlay()]...");
        if (!myLocationEnabled) {
            myLocationOverlay.enableMyLocation();
            myLocationEnabled = true;
        }
        if (enableLocation) myLocationOverlay.runOnFirstFix(firstFixTask); // does our stuff on first location fix

    }

    /**
     * Local date and time, in year-month-day then hour-minute-second order, so log file names sort
     * by creation time.
     */
    private String fileTimestamp() {
        return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();  // local time for the log
    }

    /**
     * Static, so it needs no activity instance. It caches the external storage root in externalDir
     * and creates CellTracker under it when absent. It returns null unless the result is a
     * directory, for example when a plain file of that name exists or the storage is not writable.
     */
    public static File makeAppDir() {
        // returns the application directory (e.g. <external storage>/CellTracker), or null
        if (externalDir == null) externalDir = Environment.getExternalStorageDirectory();
        if (debugEnabled) Log.v("makeAppDir", "ExternalStorage " + externalDir);
        String dirPath = externalDir.getAbsolutePath();
        if (debugEnabled) Log.v("makeAppDir", "dirPath " + dirPath);

        String dirName = dirPath + File.separator + "CellTracker";
        if (debugEnabled) Log.v("makeAppDir", "dirName " + dirName);
        File subDir = new File(dirName);
        if (subDir.exists()) {
            Log.i("makeAppDir", "OK, folder exists " + subDir);
        } else if (subDir.mkdirs()) {
            Log.i("makeAppDir", "Made new directory " + dirName);
        } else {
            Log.e("makeAppDir", "Failed to make directory " + dirName);
        }
        // A failed mkdirs is only logged. This isDirectory test is what decides between the folder
        // and null.
        if (!subDir.isDirectory()) {
            Log.e("makeAppDir", dirName + " is not a directory");
            return null;
        }
        return subDir;
    }   // end makeAppDir()

    /**
     * Builds the path from externalDir again rather than from appSubDir, and both name the same
     * folder. It returns null when either folder cannot be made. Each caller caches its own
     * result, so the baseName passed on that first call names the subfolder for good.
     */
    private static File makeSubDir(String baseName) {
        // make the application directory if it doesn't exist already,
        // then the subdirectory baseName inside it

        if (appSubDir == null) appSubDir = makeAppDir();
        if (appSubDir == null) return null;

        // now create subdirectory
        String subDirName = externalDir.getAbsolutePath() + File.separator + "CellTracker"
                + File.separator + baseName;
        File subDir = new File(subDirName);
        if (subDir.exists()) {
            Log.i("makeSubDir", "OK, folder exists " + subDir);
        } else if (subDir.mkdirs()) {
            Log.i("makeSubDir", "Made new directory " + subDirName);
        } else {
            Log.e("makeSubDir", "Failed to make directory " + subDirName);
        }

        if (!subDir.isDirectory()) {
            Log.e("makeSubDir", subDirName + " is not a directory");
            return null;
        }
        return subDir;
    }   // end makeSubDir()

    /**
     * Does nothing without storage permission or when a crash file is already open. If opening
     * fails, crashStream stays null and writeCrashString only logs.
     */
    private void setupCrashFile(String baseName) {
        if (!storageGranted) return;
        if (crashStream != null) return;
        crashFileName = baseName + "_" + fileTimestamp() + ".txt";
        // make the log file
        if (debugEnabled) Log.w("setupCrashFile", "Will write to " + crashFileName);

        if (crashLogDir == null) crashLogDir = makeSubDir(baseName);
        if (crashLogDir == null) return;

        crashFile = new File(crashLogDir, crashFileName);
        try {
            crashStream = new FileOutputStream(crashFile);
        } catch (IOException e) {
            Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
            crashStream = null;
        }
    }   // end setupCrashFile

    /**
     * Opens a new timestamped cell CSV under the cell folder and writes the header. Each file
     * therefore starts with column names, and cellRowIndex keeps counting across files while
     * cellRowCount restarts.
     */
    private void setupCellFile(String baseName) {
        if (!storageGranted) return;
        if (cellStream != null) return;
        if (debugEnabled) Log.d("setupCellFile", "in [setupCellFile()]...");
        cellFileName = baseName + "_" + fileTimestamp() + ".csv";
        // make the log file
        if (cellLogDir == null) cellLogDir = makeSubDir(baseName);
        if (cellLogDir == null) return;

        cellFile = new File(cellLogDir, cellFileName);
        try {
            cellStream = new FileOutputStream(cellFile);
            if (debugEnabled) Log.d("setupCellFile", "Opened: " + cellLogDir + File.separator + cellFileName);
        } catch (IOException e) {
            cellStream = null;
            Log.e("setupCellFile", "File open failed: e " + e);
        }

        // Reset even when opening failed, so the rollover count starts from zero for whichever
        // file opens next.
        cellRowCount = 0;

        if (cellWriteEnabled) {
            if (cellStream != null) {
                // If the header cannot be written, the file is closed again, and later rows are
                // refused because no file is open.
                boolean status = writeCellString(csvHeader());
                if (!status) closeCellFile();
            }
        }

    }   // end setupCellFile()

    /**
     * One file holds both the GPS status rows and the NMEA sentences, with no header line.
     * gpsRowCount restarts for each file.
     */
    private void setupGpsNmeaFile(String baseName) {
        if (!storageGranted) return;
        if (gpsStream != null) return;
        if (debugEnabled) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
        gpsFileName = baseName + "_" + fileTimestamp() + ".csv";
        // make the log file
        if (gpsLogDir == null) gpsLogDir = makeSubDir(baseName);
        if (gpsLogDir == null) return;

        gpsFile = new File(gpsLogDir, gpsFileName);
        try {
            gpsStream = new FileOutputStream(gpsFile);
            if (debugEnabled) Log.d("setupGpsNmeaFile", "Opened: " + gpsLogDir + File.separator + gpsFileName);
        } catch (IOException e) {
            gpsStream = null;
            Log.e("setupGpsNmeaFile", "File open failed: e " + e);
        }

        gpsRowCount = 0;

    }   // end setupGpsNmeaFile()

    /**
     * Returns at once when no file is open. cellStream is set to null even when close throws, so
     * the next setupCellFile opens a fresh file. The closed file is then passed to the media
     * scanner.
     */
    private void closeCellFile() {
        if (cellStream == null) return;
        try {
            cellStream.close();
            if (debugEnabled)
                Log.d("closeCellFile", "Closed: " + cellLogDir + File.separator + cellFileName + " with " + cellRowCount + " rows");
        } catch (IOException e) {
            Log.e("closeCellFile", "Cell data file close failed: e " + e);
        }
        cellStream = null;
        makeFileDiscoverable(cellFile);
    }   // end closeCellFile

    /**
     * Same pattern as closeCellFile, for the shared GPS and NMEA file.
     */
    private void closeGpsNmeaFile() {
        if (gpsStream == null) return;
        try {
            gpsStream.close();
            if (debugEnabled)
                Log.d("closeGpsNmeaFile", "Closed: " + gpsLogDir + File.separator + gpsFileName + " with " + gpsRowCount + " rows");
        } catch (IOException e) {
            Log.e("closeGpsNmeaFile", "GPS file close failed: e " + e);
        }
        gpsStream = null;
        makeFileDiscoverable(gpsFile);
    }   // end closeGpsNmeaFile

    /**
     * Same pattern as closeCellFile, for the crash file written by crashHandler.
     */
    private void closeCrashFile() {
        if (crashStream == null) return;
        try {
            crashStream.close();
            if (debugEnabled)
                Log.d("closeCrashFile", "Closed: " + crashLogDir + File.separator + crashFileName);
        } catch (IOException e) {
            Log.e("closeCrashFile", "Crash data file close failed " + e);
        }
        crashStream = null;
        makeFileDiscoverable(crashFile);
    } // end closeCrashFile()

    public void makeFileDiscoverable(File file) {
        // make newly created file discoverable to other programs
        Uri contentUri = Uri.fromFile(file);
        if (debugEnabled) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Fetches each system service only if it is still null. It is called again after a location
     * grant, and managers that already exist are kept.
     */
    private void initSystemServices() {
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    final private static double earthRadius = 6371007.0; // mean Earth radius in meters
    /**
     * Uses a local flat-earth approximation. The latitude difference and the longitude difference
     * scaled by refCosine are combined by Pythagoras in degrees, converted to radians and
     * multiplied by earthRadius. For example, two points 0.01° apart in latitude give 0.01 × π/180
     * × 6371007 ≈ 1112 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        //
        // computes distance on the Earth between two points using Pythagoras Theorem
        // in local planar coordinates, scaled by the Earth radius
        //
        if (refCosine == 0) {
            // The cosine of the mean latitude shrinks longitude differences to their length at the
            // equator. For example, a mean latitude of 60° gives 0.5, halving each longitude
            // difference.
            refCosine = Math.cos(degreesToRadians(lat1 + lat2) / 2); // used to reduce longitude difference to equivalent at equator
        }
        double deltaLat = (lat2 - lat1);
        double deltaLon = (lon2 - lon1) * refCosine;
        double angle = degreesToRadians(Math.sqrt(deltaLat * deltaLat + deltaLon * deltaLon));
        return angle * earthRadius;
    }

    /**
     * The reference point is refLatitude/refLongitude, which is (0, 0) until a location has been
     * stored there.
     */
    public static double distanceToBase(double phoneLatitude, double phoneLongitude) {
        // distance from the given point to the last phone position
        return distanceMeters(phoneLatitude, phoneLongitude, refLatitude, refLongitude);
    }

    private String bearingLabel(double lat1, double lon1, double lat2, double lon2) {
        if (refCosine == 0) {
            refCosine = Math.cos(degreesToRadians(lat1 + lat2) / 2); // used to reduce longitude difference to equivalent at equator
        }
        // computes bearing of point 2 from point 1, using local planar coordinates
        double deltaLat = (lat2 - lat1);
        double deltaLon = (lon2 - lon1) * refCosine;

        // divide the plane into 8 sectors (north, northeast, east, southeast, etc)
        String label = "";
        // Identical points fall through every test here and end as NW.
        if (deltaLat >= 0) {
            if (Math.abs(deltaLon) < deltaLat * 0.4142135) {
                label = "N "; // tangent of 22.5 degrees
            } else if (deltaLon > deltaLat / 0.4142135) {
                label = "E ";
            } else if (deltaLon < -deltaLat / 0.4142135) {
                label = "W ";
            } else { // use NE or NW
                if (deltaLon > 0) {
                    label = "NE";
                } else {
                    label = "NW";
                }
            }
        } else {// (deltaLat < 0) {
            if (Math.abs(deltaLon) < -deltaLat * 0.4142135) {
                label = "S "; // tangent of 22.5 degrees
            } else if (deltaLon > -deltaLat / 0.4142135) {
                label = "E ";
            } else if (deltaLon < deltaLat / 0.4142135) {
                label = "W ";
            } else { // use SE or SW
                if (deltaLon > 0) {
                    label = "SE";
                } else {
                    label = "SW";
                }
            }
        }
        return label;
    }

    /**
     * With show, the marker is redrawn at bsLatitude/bsLongitude, labelled GSM LAC:CID or CDMA
     * SID:NID:BID by the current phone type. Without it, it is removed. updatePhoneType also
     * resets radioType.
     */
    final void updateBaseMarker(boolean show, int drawableIndex) {
        if (show) {
            updatePhoneType();
            String label;
            if (isGsmPhone) {
                label = gsmLac + ":" + gsmCid;
            } else {
                label = cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
            }
            showBaseOverlay(bsLatitude, bsLongitude, label, drawableIndex);
        } else {
            if (baseOverlayItem != null) {
                markerOverlay.removeItem(baseOverlayItem);
                baseOverlayItem = null;
            }

        }
    } // end updateBaseMarker()

    /**
     * Labels the item with the same GSM LAC:CID or CDMA SID:NID:BID as the base marker. Hiding
     * removes both the MMAP item and its radius circle.
     */
    private void updateMmapMarker(boolean show, int drawableIndex) {
        if (show) {
            updatePhoneType();
            String label;
            if (isGsmPhone) {
                label = gsmLac + ":" + gsmCid;
            } else {
                label = cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
            }
            showMmapOverlay(mmapLatitude, mmapLongitude, label, drawableIndex, mmapRadius);
        } else {
            if (mmapOverlayItem != null) {
                markerOverlay.removeItem(mmapOverlayItem);
                mmapOverlayItem = null;
            }
            if (sectorOverlay != null) {
                List<Overlay> mapOverlays = mapView.getOverlays();
                mapOverlays.remove(sectorOverlay);
                sectorOverlay = null;
            }
        }
    } // end updateMmapMarker()

    /**
     * Only logs. For example, 1080 × 1920 pixels at 480 dpi is 2.25 × 4.0 inches, a 4.59 inch
     * diagonal. The display metrics are read even when debug logging is off.
     */
    private void logDeviceInfo() {
        // get Android device information

        int deviceApi = Build.VERSION.SDK_INT;
        String deviceVersion = Build.VERSION.RELEASE;
        if (debugEnabled) {
            Log.i("getDeviceInfo", "API: " + deviceApi + " Android: " + deviceVersion);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE
                    + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int hPixels = displayMetrics.widthPixels;
        int vPixels = displayMetrics.heightPixels;
        float hdpi = displayMetrics.xdpi;
        float vdpi = displayMetrics.ydpi;
        float hInches = hPixels / hdpi;
        float vInches = vPixels / vdpi;
        float diagonalInches = (float) Math.sqrt(hInches * hInches + vInches * vInches);
        if (debugEnabled)
            Log.i("getDeviceInfo", "Screen  " + hPixels + " x " + vPixels + " (" + hdpi + " x " + vdpi + " dpi) "
                    + "(" + hInches + "\" x " + vInches + "\" diag " + diagonalInches + "\")");
    }

    /**
     * Starts from the public getPhoneType and, when the hidden getCurrentPhoneType was found,
     * replaces it with that result. A failed call keeps the public value. radioType is reset to
     * the phone type here, and each cell-info handler changes it again.
     */
    final void updatePhoneType() {
        // updates global variables phoneType, isGsmPhone and radioType
        if (telephonyManager == null) return;
        phoneType = telephonyManager.getPhoneType();
        if (getPhoneTypeMethod != null) {
            try {
                // The cast unboxes the Integer returned by invoke.
                phoneType = (Integer) getPhoneTypeMethod.invoke(telephonyManager);
                Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
            } catch (Exception e) {
                Log.e("getPhoneType", "CurrentPhoneType " + e);
            }
        }
        isGsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
        radioType = phoneType;
    }

    final void updateSimInfo() {
        // Gets operator info for the SIM card
        if (telephonyManager == null) return;
        simCountry = telephonyManager.getSimCountryIso();
        simOperator = telephonyManager.getSimOperator();
        simOperatorName = telephonyManager.getSimOperatorName();
        if (debugEnabled) {
            Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \""
                    + simOperatorName + "\" SimCountryCode: \"" + simCountry + "\"");
        }

        parseOperator(simOperator, true);
        if (debugEnabled)
            Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
    }

    /**
     * NETWORK_TYPE_LTE is the type isLteType treats as LTE. Any other type clears the LTE
     * readings to -1 and redraws line 11. This method sets lteDetected but does not clear it, so
     * once LTE has been seen, cell rows keep filling the LTE columns.
     */
    final void updateNetworkInfo() {
        networkCountry = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();

        // A toast with a tone is shown only when the operator name is exactly this text.
        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, Toast.LENGTH_LONG, ToneGenerator.TONE_DTMF_2);
        }

        if (debugEnabled) {
            Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkOperator + "\" NetworkOperatorName: \""
                    + networkOperatorName + "\" NetworkCountryCode: \"" + networkCountry + "\"");
        }

        parseOperator(networkOperator, false);
        if (debugEnabled)
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + netMcc + ":" + netMnc);

        networkType = telephonyManager.getNetworkType();
        if (debugEnabled)
            Log.d("getRegisteredInfo", "Network Data: " + networkTypeName(networkType) + " (" + networkType + ")");
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteCqi = -1;
            lteRssnr = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSs = -1;
            updateLine11(false);
        } else {
            lteDetected = true;
        }
    }   // end updateNetworkInfo()

    /**
     * The first three characters are the MCC and the rest the MNC, for example "12345" gives 123
     * and 45 and "123456" gives 123 and 456. An empty string returns -1 and leaves the stored
     * codes alone. Any other string stores both codes, with -1 for a part that is too short or
     * fails to parse. If the MCC parses but the MNC does not, the MCC is kept.
     */
    private int parseOperator(String operatorNum, boolean SIM) {
        // operatorNum is a string
        // SIM is true if from getSimOperator
        // SIM is false if from getNetworkOperator

        // Gets int MCC and MNC codes from operatorNum
        int mccNum = -1;
        int mncNum = -1;
        int nChars = operatorNum.length();
        if (nChars == 0) {
            Log.e("parseOperator", "operator " + operatorNum + " string " + nChars + " length");
            return -1;
        }
        try {
            if (nChars >= 3) {
                mccNum = Integer.parseInt(operatorNum.substring(0, 3));
            }
            if (nChars >= 4) {
                mncNum = Integer.parseInt(operatorNum.substring(3));
            }
        } catch (NumberFormatException e) {
            Log.e("parseOperator", "NumberFormatException " + e);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("parseOperator", "SubString " + e);
        }
        if (debugEnabled) {
            Log.v("parseOperator", "MCC " + mccNum + " MNC " + mncNum + " (" + operatorNum + ") " + (SIM ? "SIM" : "NET"));
        }

        if (SIM) {
            simMcc = mccNum;
            simMnc = mncNum;
        } else {
            netMcc = mccNum;
            netMnc = mncNum;
        }
        return 0;
    }   // end parseOperator()

    /**
     * Only writes to the log, and only with debugEnabled. From API 21 it walks every network;
     * before that it reports the mobile, WiFi and active networks.
     */
    private void logNetworkInfo() {
        if (connectivityManager == null) return;
        if (Build.VERSION.SDK_INT >= 21) {
            if (debugEnabled) {
                // Get list of all networks
                Network[] nets = connectivityManager.getAllNetworks();
                Log.i("getNetworkingInfo", "There are " + nets.length + " networks");
                for (Network net : nets) {
                    NetworkInfo ni = connectivityManager.getNetworkInfo(net);
                    String messages = describeNetwork(ni, true);
                    Log.i("getNetworkingInfo", messages);
                }
            }
        } else {
            // prior to API level 21, had to use integer network type
            if (debugEnabled) {
                NetworkInfo ni;
                ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni == null) {
                    Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
                } else {
                    String messages = describeNetwork(ni, true);
                    Log.d("getNetworkingInfo", "Mobile " + messages);
                }
                ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (ni == null) {
                    Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
                } else {
                    String messages = describeNetwork(ni, true);
                    Log.d("getNetworkingInfo", "WiFi   " + messages);
                }
                ni = connectivityManager.getActiveNetworkInfo();
                if (ni == null) {
                    Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
                } else {
                    String messages = describeNetwork(ni, true);
                    Log.d("getNetworkingInfo", "Active " + messages);
                }

            }
        }
    }  // end logNetworkInfo()

    /**
     * Builds one line such as "NetType: MOBILE LTE (available) (connected) state: CONNECTED ". The
     * long form adds the extra info, the reason and the detailed state when they are present.
     */
    final String describeNetwork(NetworkInfo ni, boolean longDescription) {
        if (ni == null) return "no connection";
        boolean available = ni.isAvailable();
        boolean connected = ni.isConnected();
        boolean roaming = ni.isRoaming();
        boolean failing = ni.isFailover();

        String typeName = ni.getTypeName();
        String subTypeName = ni.getSubtypeName();

        String messages = "NetType: " + typeName + " " + subTypeName + " ";
        if (available) {
            messages += "(available) ";
        } else {
            messages += "(not available) ";
        }
        if (connected) {
            messages += "(connected) ";
        } else {
            messages += "(not connected) ";
        }
        if (roaming) messages += "(roaming) ";
        if (failing) messages += "(failover) ";
        messages += "state: " + ni.getState() + " ";
        if (longDescription) {
            String extraInfo = ni.getExtraInfo();
            if (extraInfo != null) messages += "extrainfo: " + extraInfo + " ";
            String ss = ni.getReason();
            if (ss != null) messages += "reason: " + ss + " ";
            ss = ni.getDetailedState().toString();
            if (ss != null) messages += "details: " + ss + " ";
        }
        return messages;
    } // end describeNetwork()

    final void updateIpInfo() {
        // get Mobile Network IP Info
        localIp = localIpAddress();
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }
        if (localIp != null) updateLine8(); // display local ip on line 8
        fetchPublicIp();
    }


    @Override
    public void onStart() {
        if (debugEnabled) Log.d("onStart", "in [onStart()]...");
        super.onStart();
    }    // end onStart()

    /**
     * Order matters here. Preferences are restored first, because file setup and startListeners
     * read the write and GPS flags. The receiver flag prevents a second registration. Phone
     * queries need READ_PHONE_STATE, and the first cell-info poll is queued 2 s after resume when
     * fine location is held.
     */
    @Override
    public void onResume() {
        if (debugEnabled) Log.d("onResume", "in [onResume()]...");
        super.onResume();
        restoreState();
        // The tone generator is created only while sound is on. onMenuSound creates it when sound
        // is turned on later.
        if (soundEnabled && toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

        // permissions may have been refused, so only do what has been granted
        if (storageGranted) setupFiles();
        resetScreenDimTimer();


        if (fineLocationGranted) startListeners();

        // Guards against registering the same receiver twice if onPause did not run in between.
        if (!stateReceiverRegistered) {
            registerStateReceivers();
        }
        else Log.e("onResume","broadcastReceiver already registered!");
        stateReceiverRegistered = true;

        // Load the base station table
        if (baseStationCount < 0) {
            baseStationTable = new BaseStationTable(baseStationFileName);
            baseStationCount = baseStationTable.load();
            if (debugEnabled) Log.i("onResume", "nBaseStations " + baseStationCount);
        }
        // All of these calls query TelephonyManager and need READ_PHONE_STATE.
        if (phoneStateGranted) {
            updatePhoneType();
            updateSimInfo();
            // Update the network information based on current information

            logNetworkInfo();
            updateNetworkInfo();
            updateIpInfo();
        }

        // The first poll uses a 2 s delay, not the 30 s used after touches and dimming.
        if (fineLocationGranted) {
            if (cellInfoPollEnabled) {
                if (!cellInfoPending) {
                    mainHandler.removeCallbacks(allCellInfoTask);
                    mainHandler.postDelayed(allCellInfoTask, 2000);
                    if (debugEnabled) Log.i("onResume", "Posting call to getAllCellInfos (from onResume)");
                    cellInfoPending = true;
                }
                if (cellLocationRequestEnabled) {
                    CellLocation.requestLocationUpdate();
                }
            }
        }
        cellInfoPending = false;
    }   // end onResume()

    /**
     * Opens whichever logs are enabled and not yet open, then marks the resume with a RESUME row.
     * The GPS and NMEA file opens if either of the two is enabled.
     */
    private void setupFiles() {
        if (!storageGranted) return;
        if (cellWriteEnabled) {
            if (cellStream == null) {
                setupCellFile("cell");
            }
        }
        if (gpsWriteEnabled || nmeaWriteEnabled) {
            if (gpsStream == null) {
                setupGpsNmeaFile("gps");
            }
        }
        if (cellWriteEnabled) {
            if (cellStream != null) {
                writeCellRow(WriteReason.RESUME);
            }
        }
    }

    /**
     * Each registration is guarded by its active flag, so calling this again after a partial start
     * only adds what is missing. Both location providers use the same minimum interval and
     * distance: 2 s or 10 s, and 20 m or 100 m. The GPS status and NMEA listeners are added only
     * while their logs are enabled.
     */
    final void startListeners() {
        if (telephonyManager != null && !phoneListenerActive) {
            int signalRequest = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_CELL_LOCATION;
            // LISTEN_CELL_INFO exists from API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                signalRequest |= PhoneStateListener.LISTEN_CELL_INFO;
            }
            telephonyManager.listen(signalListener, signalRequest);
            phoneListenerActive = true;
        }
        if (locationManager != null && !locationUpdatesActive) {
            int minTime;
            if (longTime) {
                minTime = 1000 * 10;
            } else {
                minTime = 1000 * 2;
            }
            float minDistance;
            if (largeStep) {
                minDistance = 100;
            } else {
                minDistance = 20;
            }
            // Checks the permission through the package manager right before requesting updates.
            // Without it, locationUpdatesActive stays false, and a later call tries again.
            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        minTime, minDistance, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        minTime, minDistance, locationListener);
                locationUpdatesActive = true;
            }
            else {
                Log.e("startUpListeners" , "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        if (locationManager != null) {
            if (gpsWriteEnabled) {
                if (!gpsStatusListenerActive) {
                    locationManager.addGpsStatusListener(gpsStatusListener);
                    gpsStatusListenerActive = true;
                }
            }
            if (nmeaWriteEnabled) {
                if (!nmeaListenerActive) {
                    locationManager.addNmeaListener(nmeaListener);
                    nmeaListenerActive = true;
                }
            }
        }

        startupOverlay();
    }    // end startListeners()

    /**
     * Turns on the map and the location overlay, registering firstFixTask, only when the overlay
     * is currently off. shutdownOverlay undoes this.
     */
    private void startupOverlay() {
        if (myLocationOverlay != null && !myLocationEnabled) {
            if (debugEnabled) Log.d("startupOverlay", "in [startupOverlay()]...");
            initOverlay(true);
            mapView.setEnabled(true);
            mapView.setClickable(true);
            // Now finish initializing the overlay layer
            if (!myLocationEnabled) {
                myLocationOverlay.enableMyLocation();
                myLocationEnabled = true;
            }
        }
    }    // end startupOverlay()

    /**
     * One receiver object is registered with seven separate filters. The single unregisterReceiver
     * in onPause removes all of these registrations.
     */
    private void registerStateReceivers() {
        // set up to receive battery charge state
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // set up to receive battery low and okay state
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        // set up to receive power connected state
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(stateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String stateSummary() {
        return " Zoom: " + zoomLevel + " Satellite: " + satelliteView + " Center: " + autoCenter +
                " LongTime: " + longTime + " LargeStep: " + largeStep + " CellWrite: " + cellWriteEnabled +
                " GpsWrite: " + gpsWriteEnabled + " NmeaWrite: " + nmeaWriteEnabled + " Sound: " + soundEnabled;
    }

    /**
     * Reads the live zoom and map mode from the map before storing them, so zoom and mode changes
     * made on the map are remembered too.
     */
    private void saveState() {
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();

        currentZoom = mapView.getZoomLevel();
        editor.putInt("Zoom", currentZoom);
        satelliteView = mapView.isSatellite();
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Centering", autoCenter);
        editor.putBoolean("LongTime", longTime);
        editor.putBoolean("LargeStep", largeStep);
        editor.putBoolean("CellWrite", cellWriteEnabled);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("NmeaWrite", nmeaWriteEnabled);
        editor.putBoolean("Sound", soundEnabled);
        // commit writes synchronously, so the values are on disk before exitApp ends the process
        // right afterwards.
        editor.commit();
        if (debugEnabled) Log.i("saveState", stateSummary());
    }  // end saveState

    /**
     * Runs at every resume and replaces the values that recoverState took from the bundle. Missing
     * keys default to zoom 14, satellite view, centering on, short time, small step, cell and GPS
     * logging on, and NMEA and sound off.
     */
    private void restoreState() {
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }

        zoomLevel = prefs.getInt("Zoom", 14);
        satelliteView = prefs.getBoolean("Satellite", true);
        autoCenter = prefs.getBoolean("Centering", true);
        longTime = prefs.getBoolean("LongTime", false);  // false = 2 second updates
        largeStep = prefs.getBoolean("LargeStep", false); // false = 20 meter updates
        cellWriteEnabled = prefs.getBoolean("CellWrite", true);
        gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
        nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
        soundEnabled = prefs.getBoolean("Sound", false);

        if (debugEnabled) Log.i("restoreState", stateSummary());
    }    // end restoreState()

    /**
     * The defaults differ from restoreState: LongTime, LargeStep and NmeaWrite default to true
     * when the bundle lacks them.
     */
    private void recoverState(Bundle inState) {
        zoomLevel = inState.getInt("Zoom", 14);
        satelliteView = inState.getBoolean("Satellite", true);
        autoCenter = inState.getBoolean("Centering", true);
        longTime = inState.getBoolean("LongTime", true);
        largeStep = inState.getBoolean("LargeStep", true);
        cellWriteEnabled = inState.getBoolean("CellWrite", true);
        gpsWriteEnabled = inState.getBoolean("GpsWrite", true);
        nmeaWriteEnabled = inState.getBoolean("NmeaWrite", true);
        soundEnabled = inState.getBoolean("Sound", false);
        if (debugEnabled) Log.w("recoverInstanceState", stateSummary());
    }    // end recoverState()

    /**
     * Stores the same keys as saveState, with the zoom and map mode again read from the map, into
     * the bundle instead of preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        currentZoom = mapView.getZoomLevel();
        outState.putInt("Zoom", currentZoom);
        satelliteView = mapView.isSatellite();
        outState.putBoolean("Satellite", satelliteView);
        outState.putBoolean("Centering", autoCenter);
        outState.putBoolean("LongTime", longTime);
        outState.putBoolean("LargeStep", largeStep);
        outState.putBoolean("CellWrite", cellWriteEnabled);
        outState.putBoolean("GpsWrite", gpsWriteEnabled);
        outState.putBoolean("NmeaWrite", nmeaWriteEnabled);
        outState.putBoolean("Sound", soundEnabled);
        if (debugEnabled) Log.w("onSaveInstanceState", stateSummary());
    }

    /**
     * Applies the bundle again after onCreate already did. onResume then replaces these values
     * from preferences.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (debugEnabled)
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);

        recoverState(savedInstanceState);
    }    // end onRestoreInstanceState

    @Override
    public void onBackPressed() {
        if (debugEnabled) Log.w("onBackPressed", "in [onBackPressed()]...");
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        if (debugEnabled) Log.w("onRestart", "in [onRestart()]...");
        super.onRestart();
    }

    /**
     * Writes a PAUSE row, stops the listeners, unregisters the receiver, cancels the pending poll
     * and dim tasks and saves preferences. The log files stay open across a pause.
     */
    @Override
    public void onPause() {
        if (debugEnabled) Log.d("onPause", "in [onPause()]...");

        if (cellWriteEnabled) {
            if (cellStream != null) {
                writeCellRow(WriteReason.PAUSE);
            }
        }
        stopListeners();

        // The flag keeps unregisterReceiver from running for a receiver that is not registered.
        if (stateReceiverRegistered) {
            unregisterReceiver(stateReceiver);
        }
        else {
            Log.e("onPause","broadcastReceiver not registered?");
        }
        stateReceiverRegistered = false;

        mainHandler.removeCallbacks(allCellInfoTask);
        mainHandler.removeCallbacks(screenDimTask);
        saveState();
        super.onPause();
    }    // end onPause()

    @Override
    public void onStop() {
        if (debugEnabled) Log.i("onStop", "in [onStop()]...");
        super.onStop();
    }

    /**
     * Closes both logs and removes every listener. The static directory handles are kept, so a
     * later instance in the same process reuses them.
     */
    @Override
    public void onDestroy() {
        // The DESTROY row has to be written before closeCellFile, which sets the stream to null.
        if (debugEnabled) Log.d("onDestroy", "in [onDestroy()]...");
        if (cellWriteEnabled) {
            if (cellStream != null) writeCellRow(WriteReason.DESTROY);
        }
        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();
        stopListeners();
        // stopListeners keeps a GPS status or NMEA listener whose log is off, so that turning the
        // log on again needs no resume; here it is removed as well.
        if (locationManager != null && gpsStatusListenerActive) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            gpsStatusListenerActive = false;
        }
        if (locationManager != null && nmeaListenerActive) {
            locationManager.removeNmeaListener(nmeaListener);
            nmeaListenerActive = false;
        }
        saveState();
        if (debugEnabled)
            Log.i("onDestroy", "******************************************** onDestroy");
        super.onDestroy();
    }    // end onDestroy()

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }

    /**
     * Mirrors startListeners, and each removal is guarded by its active flag. Location updates are
     * removed only while the permission is still held; otherwise locationUpdatesActive stays true.
     * The GPS status and NMEA removals are gated on the same write flags that gate their addition.
     */
    final void stopListeners() {
        if (telephonyManager != null && phoneListenerActive) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
            phoneListenerActive = false;
        }

        if (locationManager != null && locationUpdatesActive) {
            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.removeUpdates(locationListener);
                locationUpdatesActive = false;
            }
            else {
                Log.e("shutDown" , "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        if (locationManager != null) {
            if (gpsWriteEnabled) {
                if (gpsStatusListenerActive) {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                    gpsStatusListenerActive = false;
                }
            }
            if (nmeaWriteEnabled) {
                if (nmeaListenerActive) {
                    locationManager.removeNmeaListener(nmeaListener);
                    nmeaListenerActive = false;
                }
            }
        }

        shutdownOverlay();

    } // end stopListeners()

    /**
     * Disables the location overlay and makes the map neither enabled nor clickable.
     * startupOverlay reverses it on the next start.
     */
    private void shutdownOverlay() {
        if (myLocationOverlay != null && myLocationEnabled) {
            myLocationEnabled = false;
            myLocationOverlay.disableMyLocation();
            mapView.setEnabled(false);
            mapView.setClickable(false);
        }
    }

    /**
     * Without force, the map scrolls only when the center is off by more than 1% of the visible
     * span on either axis. For example, a latitude span of 20000 microdegrees allows an offset of
     * 200 before the map scrolls.
     */
    final void centerOnBase(boolean force) {
        if ((mapController == null) || (baseGeoPoint == null)) return;
        GeoPoint oldCenter = mapView.getMapCenter();
        int latitudeSpan = mapView.getLatitudeSpan();
        int longitudeSpan = mapView.getLongitudeSpan();
        int latitudeOffset = oldCenter.getLatitudeE6() - baseGeoPoint.getLatitudeE6();
        int longitudeOffset = oldCenter.getLongitudeE6() - baseGeoPoint.getLongitudeE6();
        if (!force) {
            if ((Math.abs(latitudeOffset) > latitudeSpan / 100)  // don't scroll for little changes
                    || (Math.abs(longitudeOffset) > longitudeSpan / 100))  {
                mapController.animateTo(baseGeoPoint);
            }
        } else {
            mapController.animateTo(baseGeoPoint);
        }
    }  // end centerOnBase()

    private void playTone(int toneNumber, int interval) {
        // toneNumber is one of the ToneGenerator TONE constants, interval is in milliseconds
        if (soundEnabled) {
            if (toneGenerator != null) {
                toneGenerator.startTone(toneNumber, interval);
            }
        }
    }

    /**
     * Returns (0, 0) when the raw latitude is 0 or the phone position is (0, 0). Otherwise both
     * sector values are taken from the raw latitude word and placed nearest the phone's own tick
     * coordinates, so the phone supplies the high-order part of each result.
     */
    private Pair<Integer, Integer> correctBaseLocation(int baseLatTicks, int baseLonTicks, double phoneLat, double phoneLon) {
        if (baseLatTicks == 0 || ((phoneLat == 0) && (phoneLon == 0))) return Pair.create(0, 0);
        int phoneLatTicks = degreesToTicks(phoneLat);
        int phoneLonTicks = degreesToTicks(phoneLon);

        // the low 16 bits of the raw latitude give the latitude sector,
        // its high 16 bits give the longitude sector
        int latSector = baseLatTicks & 0xFFFF;
        int lonSector = baseLatTicks >>> 16;

        // reconstruct the Base Station coordinates from the sector bits
        // and the phone position
        baseLatTicks = correctSectorCoord(phoneLatTicks, latSector);
        baseLonTicks = correctSectorCoord(phoneLonTicks, lonSector);
        if (debugEnabled) {
            Log.w("sgxLocationFix", "Corrected bsLat " + baseLatTicks + "  corrected bsLon " + baseLonTicks);
        }
        return Pair.create(baseLatTicks, baseLonTicks);
    } // end correctBaseLocation()

    /**
     * Keeps the phone's high 16 bits, inserts the base's low 16 bits, then tries one 65536-tick
     * step toward the phone and keeps whichever is nearer. For example, phone 1,000,000 (high part
     * 983,040) and sector 0xFF00 (65,280) give 1,048,320, which is 48,320 away. Stepping down
     * gives 982,784, only 17,216 away, so that value is returned.
     */
    private int correctSectorCoord(int phoneCoordinate, int baseSector) {
        // Finds the instance of the sector value (low 16 bits) closest to the
        // reference coordinate; both in quarter-second ticks.

        // combine the low 16 bits of the base station with the high 16 bits of the reference point
        int bsCandidate = (phoneCoordinate & 0xFFFF0000) | baseSector;
        int distance = Math.abs(bsCandidate - phoneCoordinate);

        if (bsCandidate < phoneCoordinate) {
            // 65536 ticks is about 4.55°, so the nearest candidate is the right one whenever the
            // base lies within about 2.28° of the phone.
            if (Math.abs(bsCandidate + 65536 - phoneCoordinate) < distance) {
                return bsCandidate + 65536;
            }
        } else {
            if (Math.abs(bsCandidate - 65536 - phoneCoordinate) < distance) {
                return bsCandidate - 65536;
            }
        }
        return bsCandidate;

    } // end correctSectorCoord()

    /**
     * Sets the flags from the operator name first, then from the SID tables. The first table hit
     * returns, but a flag already set from the name is kept, so two flags can be true together.
     */
    private void classifyCarrier(int sidCdma) {
        // Verizon Sprint and US Cellular are identified by operator name or SID
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        if (networkOperatorName.contains("Verizon")) {
            isVerizon = true;
        }
        if (networkOperatorName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (networkOperatorName.contains("Sprint")) {
            isSprint = true;
        }
        // Order decides which flag a SID sets when a name already matched: the Sprint table is
        // checked first, then Verizon, then US Cellular.
        for (int sidCandidate : sprintSids) {
            if (sidCdma == sidCandidate) {
                isSprint = true;
                return;
            }
        }
        for (int sidCandidate : verizonSids) {
            if (sidCdma == sidCandidate) {
                isVerizon = true;
                return;
            }
        }
        for (int sidCandidate : usCellularSids) {
            if (sidCdma == sidCandidate) {
                isUsCellular = true;
                return;
            }
        }
    }   // classifyCarrier()

    /**
     * When isVerizon or isSprint is set, the digit is bits 8..11 of the BID; when isUsCellular is
     * set, bits 0..3; otherwise 0. For example, BID 0x1234 gives 2 in the first case, and 4 in the
     * second.
     */
    final int guessCdmaSector(int sidCdma, int nidCdma, int bidCdma) {
        // returns sector digit for Sprint, Verizon or US Cellular, 0 for other CDMA carriers
        classifyCarrier(sidCdma);
        if (isVerizon || isSprint) {
            sectorDigit = (bidCdma >>> 8) & 0x00000F;
            sectorMask = 0xF00;
        } else if (isUsCellular) {
            sectorDigit = bidCdma & 0x00000F;
            sectorMask = 0x00F;
        } else {
            sectorDigit = 0;
            sectorMask = 0x000;
        }
        String message = "sectorDigit (CDMA) " + sectorDigit + " " + bidCdma
                + " (0x" + Integer.toHexString(bidCdma).toUpperCase(Locale.US) + ") ";
        if (isVerizon) message += " (verizon)";
        if (isSprint) message += " (SPRINT)";
        if (isUsCellular) message += " (US Cellular)";
        if (sectorDigit >= 1 && sectorDigit <= 3) {
            Log.i("guessSectorDigit_cdma", message);
        } else {
            Log.e("guessSectorDigit_cdma", message);
        }
        // Only 1..3 name a sector. Larger digits are logged as errors and then replaced by 0, as 4
        // would be in the example above.
        if (sectorDigit > 3) sectorDigit = 0;
        return sectorDigit;
    } // end guessCdmaSector()


    /**
     * Cell ids below 65535 use their last decimal digit, ids below 0xFFFFFF their low hex digit,
     * and negative or larger ids give 0. For example, 12343 gives 3, while 0x12345F gives 15,
     * which becomes 0 because only 1..3 are kept.
     */
    final int guessGsmSector(int cidGsm) {
        // returns sector digit for GSM cells (0 to 3, 0 if unknown)
        if ((cidGsm >= 0) && (cidGsm < 65535)) {
            sectorDigit = (cidGsm % 10) % 15;
            sectorMask = 0x000;
        } else if ((cidGsm >= 0) && (cidGsm < 0xFFFFFF)) {
            sectorDigit = cidGsm & 0x00000F;
            sectorMask = 0x00F;
        } else {
            sectorDigit = 0;
            sectorMask = 0x000;
        }
        String message = "sectorDigit (GSM) " + sectorDigit + " " + cidGsm
                + " (0x" + Integer.toHexString(cidGsm).toUpperCase(Locale.US) + ") ";
        if (sectorDigit >= 1 && sectorDigit <= 3) {
            Log.i("guessSectorDigit_gsm", message);
        } else {
            Log.e("guessSectorDigit_gsm", message);
        }
        if (sectorDigit > 3) sectorDigit = 0;
        return sectorDigit;
    } // end guessGsmSector()

    private void processCdmaCell(CellInfoCdma infoCdma, boolean isRegistered, int cellNumber) {
        // cellNumber is the index of this cell in the cellInfos array
        boolean makeCurrent = (cellNumber == 0);
        CellIdentityCdma idCdma = infoCdma.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfoCdma", "CDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + idCdma);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoCdma" + " " + "CDMA " + cellNumber + (isRegistered ? " (reg " : " (not reg) ") + idCdma + "\n");
        }
        int sid = idCdma.getSystemId();
        int nid = idCdma.getNetworkId();
        int bid = idCdma.getBasestationId();
        rawBsLatitude = idCdma.getLatitude();
        rawBsLongitude = idCdma.getLongitude();
        if (sid == Integer.MAX_VALUE) sid = 0;
        if (nid == Integer.MAX_VALUE) nid = 0;
        if (bid == Integer.MAX_VALUE) bid = 0;

        // raw positions are in quarter-second ticks
        if ((rawBsLatitude > (90 * 4 * 60 * 60)) || (rawBsLatitude < (-90 * 4 * 60 * 60)))
            rawBsLatitude = Integer.MAX_VALUE;
        // Latitudes beyond ±1,296,000 ticks (90°) and longitudes beyond ±2,592,000 ticks (180°)
        // are marked unknown with Integer.MAX_VALUE.
        if ((rawBsLongitude > (180 * 4 * 60 * 60)) || (rawBsLongitude < (-180 * 4 * 60 * 60)))
            rawBsLongitude = Integer.MAX_VALUE;
        // After the mapping above, a zero id means missing. A registered cell with any missing id
        // is rejected, while unregistered cells are always accepted.
        boolean ok = !(isRegistered && ((bid == 0) || (nid == 0) || (sid == 0)));
        if (ok) {
            if (isRegistered || makeCurrent) {
                cdmaBaseId = bid;
                cdmaNetworkId = nid;
                cdmaSystemId = sid;
                wcdmaUarfcn = -1;
                gsmBsic = -1;
                gsmArfcn = -1;
                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;
                radioType = TelephonyManager.PHONE_TYPE_CDMA;
                updateLine1(true, radioType);
            }
            // A zero or unknown value in either coordinate skips the base update and the row
            // entirely.
            if ((rawBsLatitude != Integer.MAX_VALUE) && (rawBsLatitude != 0) && (rawBsLongitude != Integer.MAX_VALUE) && (rawBsLongitude != 0)) {
                convertBaseLatLon();
                // PHONE_TYPE_SIP takes the same base branch of updateLine6 as CDMA, but skips the
                // raw coordinate suffix that its debug log adds only for CDMA.
                updateLine6(TelephonyManager.PHONE_TYPE_SIP);
                if (cellWriteEnabled) {
                    if (cellStream != null) writeCellRow(WriteReason.CELLINFO);
                }
            }
            if (debugEnabled) {
                Log.i("processCellInfoCdma", "CDMA ID  SID " + sid + " NID " + nid + " BID " + bid
                        + " " + bsLatitude + " " + bsLongitude);
            }
        } else {
            if (debugEnabled) {
                Log.w("processCellInfoCdma", "BAD CDMA ID   SID " + sid + " NID " + nid + " BID " + bid);
            }
        }

        CellSignalStrengthCdma cssCdma = infoCdma.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfoCdma", "CDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssCdma);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoCdma" + " " + "CDMA " + cellNumber
                    + (isRegistered ? " (reg) " : " (not reg) ") + cssCdma + "\n");
        }
        cdmaDbm = cssCdma.getCdmaDbm();
        cdmaEcio = cssCdma.getCdmaEcio();
        evdoDbm = cssCdma.getEvdoDbm();
        evdoEcio = cssCdma.getEvdoEcio();
        evdoSnr = cssCdma.getEvdoSnr();

        if (isRegistered || makeCurrent) {
            // A reading of -120 dBm or below, or Integer.MAX_VALUE, counts as no reading.
            if ((cdmaDbm > -120) && (cdmaDbm != Integer.MAX_VALUE)) {
                updateLine2(radioType);
            } else {
                if (debugEnabled) {
                    Log.w("processCellInfoCdma", "No useful CDMA SIGNAL info " + "cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
                }
            }
            if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE)) {
                updateLine23(true);
            } else {
                if (debugEnabled) {
                    Log.w("processCellInfoCdma", "No useful EVDO SIGNAL info "
                            + "evdoDBm=" + evdoDbm + " evdoEcio=" + evdoEcio + " EvdoSnr=" + evdoSnr);
                }
                if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) updateLine23(true);
            }
        }
    } // end processCdmaCell()

    private void processLteCell(CellInfoLte infoLte, boolean isRegistered, int cellNumber) {
        // cellNumber is the index of this cell in the cellInfos array
        boolean makeCurrent = cellNumber == 0;

        CellIdentityLte idLte = infoLte.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfoLte", "LTE  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + idLte);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoLte" + " " + "LTE   " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + idLte + "\n");
        }

        int lteMcc = idLte.getMcc();
        int lteMnc = idLte.getMnc();
        int lteTac = idLte.getTac();
        int lteCid = idLte.getCi();
        int pci = idLte.getPci();
        if (isRegistered || makeCurrent) {
            // Reset first, so a failed or missing lookup shows -1 rather than the previous cell's
            // channel.
            lteEarfcn = -1;
            if (lteEarfcnMethod != null) {
                try {
                    lteEarfcn = (Integer) lteEarfcnMethod.invoke(idLte);
                    Log.w("processCellInfoLte", "(LTE) EARFCN " + lteEarfcn);
                } catch (Exception e) {
                    Log.e("processCellInfoLte", "getEarfcn failed");
                }
            }
        }


        if ((lteMcc == Integer.MAX_VALUE) || (lteMcc == 0)) lteMcc = -1;
        if (lteMnc == Integer.MAX_VALUE) lteMnc = -1;
        if (lteTac == Integer.MAX_VALUE) lteTac = -1;
        if (lteCid == Integer.MAX_VALUE) lteCid = -1;
        if (pci == Integer.MAX_VALUE) pci = -1;
        // Unregistered cells are kept even with missing ids, but the block below then skips them
        // unless all four ids are present.
        boolean keep = !(isRegistered && ((lteMcc == -1) || (lteMnc == -1) || (lteTac == -1) || (lteCid == -1) || (pci < 0) || (pci > 503)));
        if (keep) {
            if ((lteMcc != -1) && (lteMnc != -1) && (lteTac != -1) && (lteCid != -1)) {
                if (debugEnabled)
                    Log.i("processCellInfoLte", "LTE ID MCC " + lteMcc + " MNC " + lteMnc + " TAC " + lteTac + " CI " + lteCid + " PCI " + pci);
                if (isRegistered || makeCurrent) {
                    cellMcc = lteMcc;
                    cellMnc = lteMnc;
                    cellTac = lteTac;
                    cellCi = lteCid;
                    cellPci = pci;
                    updateLine10(false);
                    updateLine11(false);
                }
            }
        } else {
            if (debugEnabled)
                Log.w("processCellInfoLte", "BAD LTE ID MCC " + lteMcc + " MNC " + lteMnc + " TAC " + lteTac + " CI " + lteCid + " PCI " + pci);
        }

        CellSignalStrengthLte cssLte = infoLte.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfoLte", "LTE  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssLte);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoLte" + " " + "LTE  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssLte + "\n");
        }

        int dbm = cssLte.getDbm();
        if (dbm == Integer.MAX_VALUE) dbm = -1;
        // Comes from the public getter. The reflected value is stored separately in lteTa by
        // extractLteReflect.
        timingAdvance = cssLte.getTimingAdvance();
        if (timingAdvance == Integer.MAX_VALUE) timingAdvance = -1;

        // get Object Data
        extractLteReflect(cssLte);

        if (lteCqi != -1) Log.w("processCellInfoLte", "CQI: " + lteCqi);
        if (lteTa != -1) Log.w("processCellInfoLte", "TA: " + lteTa);
        if (lteRsrp != dbm) Log.w("processCellInfoLte", "RSRP " + lteRsrp + " Dbm " + dbm);

        // A current cell writes a row unless it is registered with SS, RSRP or RSRQ at -1. The
        // first cell of a list writes one even when it is unregistered with invalid readings.
        boolean valid = (lteSs != -1 && lteRsrp != -1 && lteRsrq != -1);
        if (isRegistered && !valid) {
            if (debugEnabled)
                Log.w("processCellInfoLte", "BAD LTE " + cellNumber + " (reg) "
                        + " SS " + lteSs + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
        } else {
            if (debugEnabled) {
                Log.i("processCellInfoLte", "LTE  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ")
                        + " SS " + lteSs + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
            if (isRegistered || makeCurrent) {
                updateLine11(false);
                if (cellWriteEnabled) {
                    if (cellStream != null) writeCellRow(WriteReason.CELLINFO);
                }
            }
        }
    } // end processLteCell()

    private void processGsmCell(CellInfoGsm infoGsm, boolean isRegistered, int cellNumber) {
        // cellNumber is the index of this cell in the cellInfos array
        boolean makeCurrent = cellNumber == 0;

        CellIdentityGsm idGsm = infoGsm.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfoGsm", "GSM  " + cellNumber + (isRegistered ? " (reg " : " (not reg) ") + idGsm);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoGsm" + " " + "GSM  " + cellNumber
                    + (isRegistered ? " (reg) " : " (not reg) ") + idGsm + "\n");
        }

        int gsmMcc = idGsm.getMcc();
        int gsmMnc = idGsm.getMnc();
        int cid = idGsm.getCid();
        int lac = idGsm.getLac();
        if (isRegistered || makeCurrent) {
            gsmBsic = -1;
            gsmArfcn = -1;
            if (gsmArfcnMethod != null) {
                try {
                    gsmArfcn = (Integer) gsmArfcnMethod.invoke(idGsm);
                    // gsmBsicMethod is invoked only after gsmArfcnMethod succeeds. Any exception
                    // from either call lands in the catch, possibly after gsmArfcn has already
                    // been set.
                    gsmBsic = (Integer) gsmBsicMethod.invoke(idGsm);
                    Log.w("processCellInfoGsm", "(GSM) ARFCN " + gsmArfcn + " BSIC " + gsmBsic);
                } catch (Exception e) {
                    Log.e("processCellInfoGsm", "getArfcn failed");
                }
            }
        }

        if ((gsmMcc == Integer.MAX_VALUE) || (gsmMcc == 0)) gsmMcc = -1;
        if ((gsmMnc == Integer.MAX_VALUE)) gsmMnc = -1;
        if (lac == Integer.MAX_VALUE) lac = -1;
        if (cid == Integer.MAX_VALUE) cid = -1;
        boolean keep = !(isRegistered && ((cid == -1) || (lac == -1) || (cid > 0xFFFF) || (lac > 0xFFFF)));
        if (keep) {
            if ((cid != -1) && (lac != -1)) {
                if (debugEnabled) Log.i("processCellInfoGsm", "GSM ID LAC " + lac + " CID " + cid);
                if (isRegistered || makeCurrent) {
                    gsmCid = cid;
                    gsmLac = lac;
                    gsmPsc = -1;
                    cellMcc = gsmMcc;
                    cellMnc = gsmMnc;
                    radioType = TelephonyManager.PHONE_TYPE_GSM;
                    cdmaBaseId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    updateLine1(true, radioType);
                }
            }
        } else {
            if (debugEnabled)
                Log.w("processCellInfoGsm", "BAD GSM  LAC " + lac + " CID " + cid);
        }

        CellSignalStrengthGsm cssGsm = infoGsm.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfoGsm", "GSM  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssGsm);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoGsm" + " " + "GSM  " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssGsm + "\n");
        }

        extractGsmSignal(cssGsm); //  get hidden data
        // Negative or Integer.MAX_VALUE readings become 99, the invalid marker that asuToDbm and
        // buildCellRow test for.
        if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0) gsmSignal = 99;
        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
        if (isRegistered || makeCurrent) {
            if (gsmSignal != 99 || gsmBer != 99) {
                updateLine2(radioType);
            }
        }
    } // end processGsmCell

    private void processWcdmaCell(CellInfoWcdma infoWcdma, boolean isRegistered, int cellNumber) {
        if (Build.VERSION.SDK_INT < 18) return;
        // cellNumber is the index of this cell in the cellInfos array
        boolean makeCurrent = cellNumber == 0;

        CellIdentityWcdma idWcdma = infoWcdma.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfoWcdma", "WCDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + idWcdma);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoWcdma" + " " + "WCDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + idWcdma + "\n");
        }

        int wcdmaMcc = idWcdma.getMcc();
        int wcdmaMnc = idWcdma.getMnc();
        int wcdmaCid = idWcdma.getCid();
        int wcdmaLac = idWcdma.getLac();
        int wcdmaPsc = idWcdma.getPsc();
        if (isRegistered || makeCurrent) {
            wcdmaUarfcn = -1;
            if (wcdmaUarfcnMethod != null) {
                try {
                    wcdmaUarfcn = (Integer) wcdmaUarfcnMethod.invoke(idWcdma);
                    Log.w("processCellInfoWcdma", "(WCDMA) UARFCN " + wcdmaUarfcn);
                } catch (Exception e) {
                    Log.e("processCellInfoWcdma", "getUarfcn failed");
                }
            }
        }


        if ((wcdmaMcc == Integer.MAX_VALUE) || (wcdmaMcc == 0)) wcdmaMcc = -1;
        if ((wcdmaMnc == Integer.MAX_VALUE)) wcdmaMnc = -1;
        if (wcdmaLac == Integer.MAX_VALUE) wcdmaLac = -1;
        if (wcdmaCid == Integer.MAX_VALUE) wcdmaCid = -1;
        if (wcdmaPsc == Integer.MAX_VALUE) wcdmaPsc = -1;
        // 0x1FF is 511, the largest PSC accepted.
        boolean keep = !(isRegistered && ((wcdmaCid == -1) || (wcdmaLac == -1) || (wcdmaPsc < 0) || (wcdmaPsc > 0x1FF)));
        if (keep) {
            if ((wcdmaCid != -1) && (wcdmaLac != -1) && (wcdmaPsc != -1)) {
                if (debugEnabled)
                    Log.i("processCellInfoWcdma", "WCDMA ID LAC " + wcdmaLac + " CID " + wcdmaCid + " PSC " + wcdmaPsc);
                if (isRegistered || makeCurrent) {
                    gsmCid = wcdmaCid;
                    gsmLac = wcdmaLac;
                    gsmPsc = wcdmaPsc;
                    cellMcc = wcdmaMcc;
                    cellMnc = wcdmaMnc;
                    radioType = TelephonyManager.PHONE_TYPE_GSM;
                    cdmaBaseId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    // make current cell info
                    updateLine1(true, radioType);
                }
            }
        } else {
            if (debugEnabled)
                Log.w("processCellInfoWcdma", "BAD WCDMA  LAC " + wcdmaLac + " CID " + wcdmaCid + " PSC " + wcdmaPsc);
        }

        CellSignalStrengthWcdma cssWcdma = infoWcdma.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfoWcdma", "WCDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssWcdma);
        }
        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfoWcdma" + " " + "WCDMA " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cssWcdma + "\n");
        }

        extractWcdmaSignal(cssWcdma); //  get hidden data
        if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0) gsmSignal = 99;
        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
        if (isRegistered || makeCurrent) {
            if (gsmSignal != 99 || gsmBer != 99) {
                updateLine2(radioType);
            }
        }
    } // end processWcdmaCell

    /**
     * Dispatches each cell to the handler for its class. Null entries are skipped without taking
     * an index, so cellNumber 0 is the first non-null entry, which each handler treats as current.
     * getAll only changes the log text. The count of registered cells is only logged.
     */
    final void processCellInfos(List cellInfos, boolean getAll) {
        if (cellInfos == null) {
            Log.e("processCellInfos", "cellInfos is null (no connection?)");
            return;
        }
        int nCells = cellInfos.size();
        if (nCells == 0) {
            Log.e("processCellInfos", "cellInfos has zero elements (no connection?)");
            return;
        }

        if (debugEnabled)
            Log.i("processCellInfos", "cellInfos for " + nCells + " cells " + (getAll ? " (all)" : " (single)") + ":");

        if (debugMenuEnabled) {
            writeCellString("// " + "processCellInfos" + " " + "cellInfos for " + nCells + " cells " + (getAll ? " (all)" : " (single)") + ":" + "\n");
        }

        int cellNumber = 0; // indexes the cells, 0 is primary or first cell found
        int nRegistered = 0; // zero is bad
        boolean isRegistered;


        for (Iterator it = cellInfos.iterator(); it.hasNext(); ) {
            CellInfo cInfo = (CellInfo) it.next();

            if (cInfo != null) {

                isRegistered = cInfo.isRegistered();
                if (isRegistered) nRegistered++;
                long infoTime = cInfo.getTimeStamp();

                if (getTimeStampTypeMethod != null && timeStampTypeToStringMethod != null) {
                    getTimeStampType(cInfo, infoTime);
                }

                if (cInfo instanceof CellInfoCdma) {
                    processCdmaCell((CellInfoCdma) cInfo, isRegistered, cellNumber);

                } else if (cInfo instanceof CellInfoLte) {
                    processLteCell((CellInfoLte) cInfo, isRegistered, cellNumber);

                } else if (cInfo instanceof CellInfoGsm) {
                    processGsmCell((CellInfoGsm) cInfo, isRegistered, cellNumber);

                } else if (Build.VERSION.SDK_INT >= 18) {
                    if (cInfo instanceof CellInfoWcdma) {
                        processWcdmaCell((CellInfoWcdma) cInfo, isRegistered, cellNumber);
                    }

                } else {
                    // This branch runs only below API 18. On API 18 and up, a cell of any other
                    // class is skipped without logging or resetting anything.
                    radioType = TelephonyManager.PHONE_TYPE_NONE;
                    Log.e("processCellInfos", "CellInfo is class " + cInfo.getClass());
                    Log.e("processCellInfos", "CellInfo " + cellNumber + (isRegistered ? " (reg) " : " (not reg) ") + cInfo);
                    gsmCid = 0;
                    gsmLac = 0;
                    gsmPsc = -1;
                    cdmaBaseId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;
                    if (debugEnabled) {
                        writeCellString("// ERROR: " + "processCellInfos" + " " + cInfo + "\n");
                    }
                }
                cellNumber++;
            } // end if (cInfo != null)
        }
        // Zero, two or more registered cells produce warnings only; nothing is rejected for it.
        if (nRegistered == 0) {
            Log.w("processCellInfos", "No registered cells");
        }
        if (nRegistered > 2) {
            Log.e("processCellInfos", "More than two registered cells " + nRegistered);
        }
        else if (nRegistered > 1) {
            Log.w("processCellInfos", "Two registered cells");
        }
    } // end processCellInfos()

    /**
     * Returns the hidden timestamp type as text, or null when either invocation fails. The caller
     * checks both methods for null first.
     */
    private String getTimeStampType(CellInfo ci, long infoTime) {
        try {
            int timeStampType = (Integer) getTimeStampTypeMethod.invoke(ci);
            return (String) timeStampTypeToStringMethod.invoke(ci, timeStampType);
        } catch (Exception e) {
            Log.e("getTimeStampType", "Exception " + e);
            return null;
        }
    }

    /**
     * Picks one of three sources for bsLatitude and bsLongitude and sets baseKnown, fixedPosition
     * and fromTable to match. Raw values within ±90° and ±180° in ticks are converted directly.
     * Out-of-range values are treated as packed sector bits and corrected from the phone position.
     * If no branch applies, the previous base values and flags stay.
     */
    void convertBaseLatLon() {
        if ((rawBsLatitude < (-90 * 4 * 3600)) || (rawBsLatitude > (90 * 4 * 3600)) || (rawBsLongitude < (-180 * 4 * 3600)) || (rawBsLongitude > (180 * 4 * 3600))) {

            // Correction needs a usable raw latitude and a non-zero phone position. Without a
            // phone position nothing changes yet.
            if ((rawBsLatitude != 0) && (rawBsLatitude != Integer.MAX_VALUE)) {
                if ((refLatitude != 0) && (refLongitude != 0)) {
                    Pair<Integer, Integer> correctedLocation = correctBaseLocation(rawBsLatitude, rawBsLongitude, refLatitude, refLongitude);
                    int correctedBsLatitude = correctedLocation.first;
                    int correctedBsLongitude = correctedLocation.second;
                    bsLatitude = ticksToDegrees(correctedBsLatitude);
                    bsLongitude = ticksToDegrees(correctedBsLongitude);
                    fixedPosition = true;
                    baseKnown = true;
                    fromTable = false;
                    if (debugEnabled) {
                        Log.w("convertLatLong", "bsLat/bsLon Adjusted " + correctedBsLatitude + " " + correctedBsLongitude + " => " + bsLatitude + " " + bsLongitude);
                    }
                }
            } else if (baseStationCount != 0) {
                // With no usable raw latitude, the table is searched by SID, NID and BID. A result
                // with a zero coordinate is already stored but leaves the flags unchanged.
                Pair<Double, Double> mapLocation = baseStationTable.lookup(cdmaSystemId, cdmaNetworkId, cdmaBaseId); // table lookup
                bsLatitude = mapLocation.first;
                bsLongitude = mapLocation.second;
                if ((bsLatitude != 0) && (bsLongitude != 0)) {
                    fromTable = true;
                    baseKnown = true;
                    fixedPosition = false;
                    if (debugEnabled) {
                        Log.w("convertLatLong", "bsLat/bsLon Table " + bsLatitude + " " + bsLongitude);
                    }
                }
            }
        } else {
            // For example, raw 544,320 ticks gives 37.8°.
            bsLatitude = ticksToDegrees(rawBsLatitude);
            bsLongitude = ticksToDegrees(rawBsLongitude);
            baseKnown = true;
            fromTable = false;
            fixedPosition = false;
            if (debugEnabled) {
                Log.v("convertLatLong", "bsLat/bsLon Raw " + rawBsLatitude + " " + rawBsLongitude + " => " + bsLatitude + " " + bsLongitude);
            }
        }
    } // end convertBaseLatLon()

    /**
     * Reads LTE values from a SignalStrength through the hidden getters, counting getters that
     * were not found. After logging, unknown values are normalised: an SS of Integer.MAX_VALUE or
     * 0 becomes 99, and the others become -1. An exception stops at the failing call and leaves
     * the later fields at their previous values.
     */
    void extractLteSignal(SignalStrength ss) {
        try {
            // invoking hidden methods of SignalStrength class
            // that provide signal readings from LTE Networks

            int nReflectFailures = 0;
            if (lteSignalStrengthMethod != null) {
                lteSs = (Integer) lteSignalStrengthMethod.invoke(ss);
            } else {
                nReflectFailures++;
            }
            if (lteRsrpMethod != null) {
                lteRsrp = (Integer) lteRsrpMethod.invoke(ss);
            } else {
                nReflectFailures++;
            }
            if (lteRsrqMethod != null) {
                lteRsrq = (Integer) lteRsrqMethod.invoke(ss);
            } else {
                nReflectFailures++;
            }
            if (lteRssnrMethod != null) {
                lteRssnr = (Integer) lteRssnrMethod.invoke(ss);
            } else {
                nReflectFailures++;
            }
            if (lteCqiMethod != null) {
                lteCqi = (Integer) lteCqiMethod.invoke(ss);
            } else {
                nReflectFailures++;
            }
            if (tdScdmaDbmMethod != null) {
                tdScdmaDbm = (Integer) tdScdmaDbmMethod.invoke(ss);
                if (tdScdmaDbm != Integer.MAX_VALUE)
                    Log.e("extractSignalStrengthLteSS", "TD-SCDMA Dbm " + tdScdmaDbm);
            }
            if (lteTaMethod != null) {
                lteTa = (Integer) lteTaMethod.invoke(ss);
                Log.e("extractSignalStrengthLteSS", "LTE TA " + lteTa);
            }
            if (debugEnabled && nReflectFailures > 0) {
                Log.e("extractSignalStrengthLteSS", "failed invocations " + nReflectFailures);
            }
            if (lteSs != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE) {
                if (debugEnabled) {
                    Log.i("extractSignalStrengthLteSS", "SS: " + lteSs
                            + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq
                            + " RSSNR: " + lteRssnr + " CQI: " + lteCqi
                            + " TA " + lteTa);
                }
            }
            if (lteSs == Integer.MAX_VALUE || lteSs == 0) lteSs = 99;  // not bad, just don't know it
            if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1; // bad LTE
            if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1; // bad LTE
            if (lteRssnr == Integer.MAX_VALUE) lteRssnr = -1;  // bad LTE
            if (lteCqi == Integer.MAX_VALUE) lteCqi = -1; // bad LTE
            if (lteTa == Integer.MAX_VALUE) lteTa = -1; // bad LTE
        } catch (Exception e) {
            Log.e("extractSignalStrengthLteSS", "Exception " + e);
        }
    }

    /**
     * Applies the same normalisation as extractLteSignal, but reads the private fields of one
     * CellSignalStrengthLte. A field that was not found keeps the value from the previous call,
     * which may belong to another cell.
     */
    void extractLteReflect(CellSignalStrengthLte lteSignal) {
        try {
            if (lteSignalStrengthField != null) {
                lteSs = (Integer) lteSignalStrengthField.get(lteSignal);
            }
            if (lteRsrpField != null) {
                lteRsrp = (Integer) lteRsrpField.get(lteSignal);
            }
            if (lteRsrqField != null) {
                lteRsrq = (Integer) lteRsrqField.get(lteSignal);
            }
            if (lteRssnrField != null) {
                lteRssnr = (Integer) lteRssnrField.get(lteSignal);
            }
            if (lteCqiField != null) {
                lteCqi = (Integer) lteCqiField.get(lteSignal);
            }
            if (lteTimingAdvanceField != null) {
                lteTa = (Integer) lteTimingAdvanceField.get(lteSignal);
            }

            if (lteSs == Integer.MAX_VALUE || lteSs == 0) lteSs = 99;  // not bad, just don't know it
            if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1; // bad LTE
            if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1; // bad LTE
            if (lteRssnr == Integer.MAX_VALUE) lteRssnr = -1;  // bad LTE
            if (lteCqi == Integer.MAX_VALUE) lteCqi = -1; // bad LTE
            if (lteTa == Integer.MAX_VALUE) lteTa = -1; // bad LTE

        } catch (Exception e) {
            Log.e("extractSignalStrengthLte", "Reflection LTE " + e);
        }
    }

    /**
     * Overwrites gsmSignal and gsmBer only for the fields that were found. The caller maps invalid
     * values to 99 afterwards.
     */
    void extractGsmSignal(CellSignalStrengthGsm cssGsm) {
        try {
            if (gsmSignalField != null) {
                gsmSignal = (Integer) gsmSignalField.get(cssGsm);
            }
            if (gsmBerField != null) {
                gsmBer = (Integer) gsmBerField.get(cssGsm);
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthGsm", "Reflection GSM " + e);
        }
    }

    void extractWcdmaSignal(CellSignalStrengthWcdma wcdmaSignal) {
        try {
            if (wcdmaSignalField != null) {
                gsmSignal = (Integer) wcdmaSignalField.get(wcdmaSignal);
            }
            if (wcdmaBerField != null) {
                gsmBer = (Integer) wcdmaBerField.get(wcdmaSignal);
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthWcdma", "Reflection WCDMA " + e);
        }
    }

    /**
     * A full update rebuilds the identity text, for example "GSM  1234:4660:12 (0x1234) SW R" for
     * LAC 1234, CID 4660, PSC 12, sector 1 and side -1. A partial update reuses line1Text. Either
     * way it appends the row count of the current cell file and a spinner frame.
     */
    final void updateLine1(boolean fullUpdate, int phoneTypeNow) {
        StringBuilder printer = new StringBuilder(64);
        if (fullUpdate) {
            String cellIdHex;
            int cellId;
            switch (phoneTypeNow) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    printer.append("NONE - no radio?");
                    cellId = -1;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    printer.append("GSM  ");
                    printer.append(gsmLac);
                    printer.append(":");
                    printer.append(gsmCid);
                    cellId = gsmCid;
                    if (gsmPsc >= 0) {
                        printer.append(":");
                        printer.append(gsmPsc);
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    printer.append("CDMA ");
                    printer.append(cdmaSystemId);
                    printer.append(":");
                    printer.append(cdmaNetworkId);
                    printer.append(":");
                    printer.append(cdmaBaseId);
                    if (cdmaBaseId < 1000) printer.append(" ");
                    cellId = cdmaBaseId;
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    printer.append("SIP  ");
                    cellId = -1;
                    break;
                default: // something new
                    printer.append("PhoneType ");
                    printer.append(phoneType);
                    cellId = -1;
                    break;
            }

            // Hex ids shorter than four digits get one leading zero, so 255 becomes 0x0FF and 4660
            // becomes 0x1234. An unknown id, -1, shows as 0xFFFF.
            if (cellId == -1) cellIdHex = "FFFF";
            else cellIdHex = Integer.toHexString(cellId).toUpperCase(Locale.US);
            if (cellIdHex.length() < 4) cellIdHex = "0x0" + cellIdHex;
            else cellIdHex = "0x" + cellIdHex;
            printer.append(" (");
            printer.append(cellIdHex);
            printer.append(") ");

            if ((sectorDigit >= 0) && (sectorDigit <= 3)) {
                printer.append(CELL_SECTOR_NAMES[sectorDigit]);
            } else {
                printer.append("  ");
            }
            printer.append(" ");

            if ((sideIndex >= -1) && (sideIndex <= 1)) {
                printer.append(SIDE_NAMES[sideIndex + 1]);
            } else { // Undefined
                printer.append(" ");
            }
            line1Text = printer.toString();
        } else {
            printer.append(line1Text);
        }
        // cellRowCount counts rows of the current file only, so it drops back to 0 after a
        // rollover or save.
        printer.append(" (").append(cellRowCount).append(")").append(SPINNER_FRAMES[line1Spinner++ & 3]);
        String message = printer.toString();
        line1View.setText(message);
        if (fullUpdate) {
            if (debugEnabled) Log.d("Line 1", message);
        }
    }   // end updateLine1()

    /**
     * Computes dBm as 2 × asu − 113, so 31 gives −51 and 0 gives −113. The invalid value 99 maps
     * to −120.
     */
    private int asuToDbm(int asu) {
        // asu stands for Arbitrary Strength Unit, an integer number that is linearly proportional to Dbm

        if (asu == 99) return -120;

        return 2 * asu - 113;
    } // end asuToDbm()

    /**
     * Shows GSM signal as dBm with BER, or CDMA dBm with Ec/Io. The text is cached in line2Text
     * for the combined log entry that updateLine23 writes.
     */
    final void updateLine2(int phoneTypeNow) {
        StringBuilder printer = new StringBuilder(64);
        switch (phoneTypeNow) {
            case TelephonyManager.PHONE_TYPE_NONE:
                printer.append("NONE - no radio?");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                printer.append("GSM");
                printer.append(" dBm ");
                printer.append(asuToDbm(gsmSignal));
                printer.append(" BER ");
                printer.append(gsmBer);
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                if ((cdmaDbm > -120) || (cdmaEcio > -160)) {
                    printer.append("CDMA dBm ");
                    // A leading space pads values above -100, so "-85" and "-105" end in the same
                    // column.
                    if (cdmaDbm > -100) printer.append(" ");
                    printer.append(cdmaDbm);
                    printer.append(" EcIo ");
                    // cdmaEcio is in tenths of dB, so -75 prints as -7.5 and -80 prints as -8.
                    if (isWhole(cdmaEcio / 10.0)) {
                        printer.append((int) (cdmaEcio / 10.0));
                    } else {
                        printer.append(cdmaEcio / 10.0);
                    }
                } else {
                    printer.append("CDMA N/A");
                }
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                printer.append("SIP  ");
                break;
            default: // something new
                printer.append("PhoneType ");
                printer.append(phoneType);
                break;
        }
        printer.append(SPINNER_FRAMES[line2Spinner++ & 3]);
        String message = printer.toString();
        line2View.setText(message);
        line2Text = message;
    }   // end updateLine2()

    final void updateLine23(boolean updateLog) {
        StringBuilder printer = new StringBuilder(64);

        // The order here matches the ARFCN column of buildCellRow: LTE first, then WCDMA, then
        // GSM.
        if (lteEarfcn >= 0) {
            printer.append("LTE EARFCN ");
            printer.append(lteEarfcn);
            printer.append(" ");
        } else if (wcdmaUarfcn >= 0) {
            printer.append("WCDMA UARFCN ");
            printer.append(wcdmaUarfcn);
            printer.append(" ");
        } else if (gsmArfcn >= 0 && gsmBsic >= 0) {
            printer.append("GSM ARFCN ");
            printer.append(gsmArfcn);
            printer.append("BSIC ");
            printer.append(gsmBsic);
            printer.append(" ");
        } else if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE)) {
            printer.append("EvDo dBm ");
            if (evdoDbm > -100) printer.append(" ");
            printer.append(evdoDbm);
            printer.append(" ");
            if (evdoEcio != -1) {
                printer.append("EcIo ");
                printer.append(evdoEcio);
                printer.append(" ");
            }
            printer.append("SNR ");
            // Pads non-negative SNR values so they line up with negative ones.
            if (evdoSnr >= 0) printer.append(" ");
            printer.append(evdoSnr);
            printer.append(" ");
        } else {
            printer.append("EVDo N/A --- ");
        }
        printer.append(networkTypeName(networkType));
        if (debugEnabled) {
            printer.append(" ");
            printer.append(dbgLteA);
            printer.append(dbgLteB);
            printer.append(" ");
            printer.append(dbgWcdmaA);
            printer.append(dbgWcdmaB);
            printer.append(" ");
            printer.append(dbgGsmA);
            printer.append(dbgGsmB);
            printer.append(" ");
            printer.append(dbgCdmaA);
            printer.append(dbgCdmaB);
        }
        printer.append(SPINNER_FRAMES[line3Spinner++ & 3]);
        String message = printer.toString();
        line3View.setText(message);
        if (updateLog) {
            if (debugEnabled) Log.d("Line 2 & 3", line2Text + " " + message);
        }
        line2Text = "";
    }   // end updateLine23()

    /**
     * Shows the provider in upper case, or NONE while no location has been received, then the
     * phone latitude and longitude.
     */
    final void updateLine4(boolean updateLog) {
        StringBuilder printer = new StringBuilder(64);
        if (providerName == null) {
            printer.append(defaultProvider.toUpperCase(Locale.US));
        } else {
            printer.append(providerName.toUpperCase(Locale.US));
        }
        if (showExtras) printer.append(" ");
        printer.append(" ");
        printer.append(latitudeFormat.format(refLatitude));
        printer.append(" ");
        printer.append(longitudeFormat.format(refLongitude));
        if (showExtras) {
            printer.append(" h ");
            printer.append(Math.round(altitudeM));
        }
        printer.append(SPINNER_FRAMES[line4Spinner++ & 3]);
        String message = printer.toString();
        line4View.setText(message);
        if (updateLog) {
            if (debugEnabled) line4Text = message;
         }
    }  // end updateLine4()

    /**
     * With updateLog true, the accuracy text is rebuilt and cached. With false, as from the GPS
     * status listener, the cache is reused. Accuracy is right-aligned to three digits, so 7
     * becomes "R   7" and 45 becomes "R  45".
     */
    final void updateLine5(boolean updateLog) {
        StringBuilder printer = new StringBuilder(64);
        if (updateLog) {
            int accInt = (int) accuracyM;
            printer.append("R ");
            if (accInt < 10) printer.append("  ");
            else if (accInt < 100) printer.append(" ");
            printer.append(accInt);
            if (showExtras) {
                printer.append(" vel ");
                printer.append(speedDecimalFormat.format(speedMs));
                int aziInt = (int) bearingDeg;
                printer.append(" azi ");
                if (aziInt < 10) printer.append("  ");
                else if (aziInt < 100) printer.append(" ");
                printer.append(aziInt);
            }
            line5Text = printer.toString();
        } else {
            printer.append(line5Text);
        }
        // Satellite counts are appended only after accuracy text exists and at least one count is
        // non-zero.
        if (line5Text.length() > 0) {
            if (gpsSatsInView > 0 || gpsSatsUsed > 0) {
                printer.append(" Sat ");
                printer.append(gpsSatsUsed);
                printer.append("/");
                printer.append(gpsSatsInView);
            }
        }

        printer.append(SPINNER_FRAMES[line5Spinner++ & 3]);
        String message = printer.toString();
        line5View.setText(message);
        if (updateLog) {
             if (debugEnabled) {
                int distance = (int) baseDistance;
                message += " (dR " + distance + ")";
                Log.d("Line 4 & 5", line4Text + " " + message);
            }
        }
        line4Text = "";
    }   // end updateLine5()

    /**
     * For CDMA and SIP it shows the base position when known, with distance and direction when
     * showExtras is set and a phone position exists, and marks corrected (FXD) or table (TBL)
     * positions. With no position but some raw value it shows BAD and the raw words in hex.
     * Otherwise, and for GSM, it shows the network operator. Other phone types get only a spinner.
     */
    final void updateLine6(int phoneTypeNow) {

        StringBuilder printer = new StringBuilder(64);
        switch (phoneTypeNow) {
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:
                if (baseKnown) {
                    printer.append("BASE ");
                    printer.append(latitudeFormat.format(bsLatitude));
                    printer.append(" ");
                    printer.append(longitudeFormat.format(bsLongitude));

                    if ((refLatitude != 0) && (refLongitude != 0) && showExtras) {
                        int distanceMeters = (int) distanceMeters(refLatitude, refLongitude, bsLatitude, bsLongitude);
                        String bearingString = bearingLabel(refLatitude, refLongitude, bsLatitude, bsLongitude);
                        printer.append(" d ");
                        printer.append(distanceMeters);
                        printer.append(" ");
                        printer.append(bearingString);
                    }
                    if (fixedPosition) printer.append(" (FXD)");
                    if (fromTable) printer.append(" (TBL)");
                    break;
                }
                // && binds tighter than ||, so either coordinate alone being non-zero and known is
                // enough to show BAD.
                if ((rawBsLatitude != 0) && (rawBsLatitude != Integer.MAX_VALUE) ||
                        (rawBsLongitude != 0) && (rawBsLongitude != Integer.MAX_VALUE)) {
                    printer.append("BAD ");
                    printer.append("(LAT ");
                    printer.append(Integer.toHexString(rawBsLatitude).toUpperCase(Locale.US));
                    printer.append(" LONG ");
                    printer.append(Integer.toHexString(rawBsLongitude).toUpperCase(Locale.US));
                    printer.append(")");
                    break;
                }
                // no base position known: show the network operator instead
            case TelephonyManager.PHONE_TYPE_GSM:
                // For example, an operator "12345" gives "MCC:MNC 123:45" followed by the operator
                // name. A string of three characters or fewer is shown raw.
                if (netMcc >= 0 && netMnc >= 0) {
                    if (networkOperator.length() > 3) {
                        printer.append("MCC:MNC ");
                        printer.append(netMcc);
                        printer.append(":");
                        printer.append(netMnc);
                    } else {
                        printer.append("NetworkOperator ");
                        printer.append(networkOperator);
                    }
                } else {
                    printer.append("NetworkOperator ");
                    printer.append(networkOperator);
                }
                printer.append(" ");
                printer.append(networkOperatorName);
                break;
            default:
                break;
        }

        printer.append(SPINNER_FRAMES[line6Spinner++ & 3]);
        String message = printer.toString();
        line6View.setText(message);
        if (debugEnabled) {
            if (phoneTypeNow == TelephonyManager.PHONE_TYPE_CDMA) {
                message += " (Lat/Lon";
                message += " Raw " + rawBsLatitude + " " + rawBsLongitude + ")";
            }
            Log.d("Line 6", message);
        }
    }   // end updateLine6()

    /**
     * Status 0 shows the MMAP coordinates and radius. Statuses -6..1 use the status names, so -2
     * shows TIMEOUT. Any other status prints as a number, and every non-zero status adds the cell
     * it was requested for.
     */
    private void updateLine7(int status, boolean isGsm) {
        StringBuilder printer = new StringBuilder();
        printer.append("MMAP ");
        if (status == 0) {
            printer.append(latitudeFormat.format(mmapLatitude));
            printer.append(" ");
            printer.append(longitudeFormat.format(mmapLongitude));
            printer.append(" s ");
            printer.append(mmapRadius);
        } else {
            // Statuses from -6 up to 1 map to indexes 0..7 of mmapStatusNames.
            if ((status < 2) && (status >= -6)) {
                printer.append(mmapStatusNames[status + 6]);
            } else {
                printer.append(status);
            }
            printer.append(" for ");
            if (isGsm) {
                if (cellMnc > 0) {
                    printer.append(netMnc);
                } else {
                    printer.append(simMnc);
                }
                printer.append(":");
                printer.append(gsmLac);
                printer.append(":");
                printer.append(gsmCid);
            } else {
                printer.append(cdmaSystemId);
                printer.append(":");
                printer.append(cdmaNetworkId);
                printer.append(":");
                printer.append(cdmaBaseId);
            }
        }
        printer.append(SPINNER_FRAMES[line7Spinner++ & 3]);
        String message = printer.toString();
        line7View.setText(message);
        if (debugEnabled) {
            if (status == 0) {
                if (isGsm) {
                    message = message + " for " + netMnc + ":" + gsmLac + ":" + gsmCid;
                } else {
                    message = message + " for " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
                }
            }
            Log.d("Line 7", message);
        }
    } // end updateLine7()

    /**
     * The public address is shown when it is under 16 characters, which fits any dotted IPv4 text
     * up to 255.255.255.255. A longer answer, or none, shows the network MCC:MNC instead, with the
     * SIM pair added when it differs.
     */
    private void updateLine8() {
        StringBuilder printer = new StringBuilder("IP ");
        if (localIp != null) printer.append(localIp);
        if (publicIp != null && publicIp.length() < 16) {
            printer.append(" ");
            printer.append(publicIp);
            int pos = printer.length();
            if (printer.charAt(pos - 1) == '\n') printer.deleteCharAt(pos - 1);
        } else {
            printer.append(" MCC:MNC ");
            printer.append(netMcc);
            printer.append(":");
            printer.append(netMnc);
            if (simMcc != netMcc || simMnc != netMnc) {
                printer.append(" (");
                printer.append(simMcc);
                printer.append(":");
                printer.append(simMnc);
                printer.append(")");
            }
        }
        printer.append(SPINNER_FRAMES[line8Spinner++ & 3]);
        String message = printer.toString();
        line8View.setText(message);
    }  // end updateLine8()

    /**
     * plugType comes from the battery broadcast, and 0 means running on battery. A typical line
     * reads "USB 85% 4.1 V 31 C" followed by the battery status text.
     */
    final void updateLine9(boolean updateLog) {
        StringBuilder printer = new StringBuilder(64);
        switch (plugType) {
            case 0:
                printer.append("BAT ");
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                printer.append("PWR ");
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                printer.append("USB ");
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                printer.append("WiF ");
                break;
            default:
                printer.append("??? ");
                break;
        }

        printer.append(batteryLevel);
        printer.append("% ");
        printer.append(batteryVoltage);
        printer.append(" V ");
        // Whole temperatures print without a decimal point.
        if (isWhole(batteryTemp)) printer.append((int) batteryTemp);
        else printer.append(batteryTemp);
        printer.append(" C ");

        printer.append(batteryStatus);
        printer.append(SPINNER_FRAMES[line9Spinner++ & 3]);
        String message = printer.toString();
        line9View.setText(message);
        if (updateLog) {
             if (debugEnabled) Log.d("Line 9", message);
        }
    }    // end updateLine9()

    /**
     * Shows the LTE identity when both TAC and CI are positive: TAC:CI, the CI in hex, the PCI,
     * and a decoded id when isVerizon is set. Otherwise it shows the generation and the cell
     * MCC:MNC, falling back to the SIM codes and adding (SIM) when either cell code is not
     * positive.
     */
    final void updateLine10(boolean updateLog) {
        StringBuilder printer = new StringBuilder(64);

        if ((cellCi > 0) && (cellTac > 0)) {
            printer.append("LTE ");
            printer.append(cellTac);
            printer.append(":");
            printer.append(cellCi);

            printer.append(" (0x");
            printer.append(Integer.toHexString(cellCi).toUpperCase(Locale.US));
            printer.append(") ");
            printer.append(cellPci);

            // cdmaSystemId is 0 after any GSM or WCDMA cell, and no SID table holds 0, so only the
            // operator name can set the flags then.
            classifyCarrier(cdmaSystemId);
            if (isVerizon) {
                int decodedCellId = decodeCellId(cellCi);
                if (decodedCellId > 0) {
                    printer.append(" (");
                    printer.append(decodedCellId);
                    printer.append(")");
                }
            }
        } else {
            printer.append(networkGeneration(networkType));
            printer.append("G ");
            printer.append("MCC:MNC ");
            if (cellMcc > 0) {
                printer.append(cellMcc);
            } else {
                printer.append(simMcc);
            }

            printer.append(":");
            if (cellMnc > 0) {
                printer.append(cellMnc);
            } else {
                printer.append(simMnc);
            }
            if ((cellMcc <= 0) || (cellMnc <= 0)) printer.append(" (SIM)");
        }

        printer.append(SPINNER_FRAMES[line10Spinner++ & 3]);
        String message = printer.toString();
        line10View.setText(message);
        if (updateLog) {
             if (debugEnabled) Log.d("Line 10", message);
        }
    } // end updateLine10()

    /**
     * LTE readings are shown only with a positive TAC, CI and SS. Otherwise it shows the
     * generation digit followed by G and the network type name.
     */
    final void updateLine11(boolean updateLog) {

        StringBuilder printer = new StringBuilder(64);

        if ((cellCi > 0) && (cellTac > 0) && (lteSs > 0)) {
            printer.append("LTE SS ");
            printer.append(lteSs);
            printer.append(" RP ");
            printer.append(lteRsrp);
            printer.append(" RQ ");
            printer.append(lteRsrq);
            printer.append(" SNR ");
            printer.append(lteRssnr);
            printer.append(" CQI ");
            printer.append(lteCqi);
            if (timingAdvance >= 0) printer.append(" TA ").append(timingAdvance);
        } else {
            printer.append(networkGeneration(networkType));
            printer.append("G ");
            printer.append(networkTypeName(networkType));
        }

        printer.append(SPINNER_FRAMES[line11Spinner++ & 3]);
        String message = printer.toString();
        line11View.setText(message);
        if (updateLog) {
             if (debugEnabled) Log.d("Line 11", message);
        }
    } // end updateLine11

    /**
     * Builds 48 column names, and buildCellRow must emit the same count in the same order. The
     * last column is named after the program version and stays empty in data rows.
     */
    private String csvHeader() {
        StringBuilder printer = new StringBuilder(256);
        printer.append("id").append(",");
        printer.append("source").append(",");
        printer.append("mUTC").append(",");
        printer.append("connection");
        printer.append(",").append("c_dt");  // Cell Data age
        printer.append(",").append("MCC").append(",").append("MNC");
        printer.append(",").append("LAC").append(",").append("CID");  //  GSM Location Area Code and Cell ID
        printer.append(",").append("PSC");  //  Primary Scrambling Code
        printer.append(",").append("SID").append(",").append("NID").append(",").append("BID");  // CDMA IDs
        printer.append(",").append("s_dt");  // Signal Data age
        printer.append(",").append("gsmSS").append(",").append("gsmBER");
        printer.append(",").append("Cdma_Lat").append(",").append("Cdma_Lon");
        printer.append(",").append("CDMA_dBm").append(",").append("CDMA_Ecio");
        printer.append(",").append("EvDo_dBm").append(",").append("EvDo_Ecio").append(",").append("EvDo_Snr");
        printer.append(",").append("TAC").append(",").append("CI").append(",").append("PCI");
        printer.append(",").append("lteSS").append(",").append("lteRsrp").append(",").append("lteRsrq").append(",").append("lteRssnr").append(",").append("lteCqi");
        printer.append(",").append("n_dt");  //  network type age
        printer.append(",").append("NetworkType");
        printer.append(",").append("g_dt");  //  location age
        printer.append(",").append("Provider");
        printer.append(",").append("Phone_Lat").append(",").append("Phone_Lon");
        printer.append(",").append("Phone_Alt");
        printer.append(",").append("Accuracy").append(",").append("Speed").append(",").append("Bearing");
        printer.append(",").append("UsedSats").append(",").append("TrackedSats");
        printer.append(",").append("mmap_Lat").append(",").append("mmap_Lon");
        printer.append(",").append("ARFCN");
        printer.append(",").append("BSIC");
        printer.append(",").append("2.2.412");  // version of app that wrote the file
        printer.append("\n");
        return printer.toString();

    } // end csvHeader()

    /**
     * Builds one row of 48 fields from the shared fields. Age columns are nowMs minus the time of
     * the last cell, signal, network or GPS update, or 0 when that update never happened. Most
     * values at or below zero, or at their invalid marker, are left empty, so an empty field means
     * unknown rather than zero.
     */
    private String buildCellRow(WriteReason cause) {

        int cellChangeDt = 0;
        // The millisecond difference is cast to int, which holds ages of about 24 days.
        if (lastCellChangeMs != 0) cellChangeDt = (int) (nowMs - lastCellChangeMs);

        int signalDt = 0;
        if (lastSignalMs != 0) signalDt = (int) (nowMs - lastSignalMs);

        int networkChangeDt = 0;
        if (lastNetworkMs != 0) networkChangeDt = (int) (nowMs - lastNetworkMs);

        int gpsInfoDt = 0;
        if (lastGpsMs != 0) gpsInfoDt = (int) (nowMs - lastGpsMs);

        StringBuilder out = new StringBuilder(300);

        out.append(cellRowIndex);
        out.append(",").append(cause.toString());
        out.append(",").append(nowMs);
        out.append(",").append(phoneTypeName(radioType));
        out.append(",").append(cellChangeDt);

        out.append(",");
        if (cellMcc > 0) out.append(cellMcc);
        out.append(",");
        if (cellMnc > 0) out.append(cellMnc);
        out.append(",");
        if (gsmLac > 0) out.append(gsmLac);
        out.append(",");
        if (gsmCid > 0) out.append(gsmCid);
        out.append(",");
        if (gsmPsc > 0) out.append(gsmPsc);

        out.append(",");
        if (cdmaSystemId > 0) out.append(cdmaSystemId);
        out.append(",");
        if (cdmaNetworkId > 0) out.append(cdmaNetworkId);
        out.append(",");
        if (cdmaBaseId > 0) out.append(cdmaBaseId);

        out.append(",").append(signalDt);
        out.append(",");
        if (gsmSignal != 99) out.append(gsmSignal);
        out.append(",");
        if (gsmBer != 99) out.append(gsmBer);

        out.append(",");
        // With baseKnown the two columns hold degrees; otherwise they hold raw CDMA tick values,
        // so the same columns can carry either unit.
        if (baseKnown) {
            if (rawBsLatitude != Integer.MAX_VALUE) out.append(bsLatitude);
            out.append(",");
            if (rawBsLongitude != Integer.MAX_VALUE) out.append(bsLongitude);
        } else {
            if (rawBsLatitude != Integer.MAX_VALUE) out.append(rawBsLatitude);
            out.append(",");
            if (rawBsLongitude != Integer.MAX_VALUE) out.append(rawBsLongitude);
        }
        out.append(",");
        if (cdmaDbm > -120) out.append(cdmaDbm);
        out.append(",");
        if (cdmaEcio > -160) out.append(cdmaEcio);

        out.append(",");
        if (evdoDbm > -120) out.append(evdoDbm);
        out.append(",");
        if (evdoEcio != -1) out.append(evdoEcio);
        out.append(",");
        if (evdoSnr > 0) out.append(evdoSnr);

        out.append(",");
        if (cellTac > 0) out.append(cellTac);
        out.append(",");
        if (cellCi > 0) out.append(cellCi);
        out.append(",");
        if (cellPci > 0) out.append(cellPci);
        out.append(",");
        // LTE columns are filled only after LTE has been seen, and lteDetected is never cleared.
        // Before that, four commas stand for the separators between the five empty LTE fields.
        if (lteDetected) {
            out.append(lteSs);
            out.append(",");
            out.append(lteRsrp);
            out.append(",");
            out.append(lteRsrq);
            out.append(",");
            out.append(lteRssnr);
            out.append(",");
            if ((lteCqi > 0) && (lteCqi != Integer.MAX_VALUE)) out.append(lteCqi);
        } else {
            out.append(",,,,");
        }

        out.append(",").append(networkChangeDt);
        out.append(",").append(networkTypeName(networkType));

        out.append(",").append(gpsInfoDt);

        if (providerName == null) {
            out.append(",").append(defaultProvider);
        } else {
            out.append(",").append(providerName);
        }
        out.append(",").append(refLatitude);
        out.append(",").append(refLongitude);
        out.append(",");
        if (isWhole(altitudeM)) out.append((int) altitudeM);
        else out.append(altitudeM);
        out.append(",");
        if (isWhole(accuracyM)) out.append((int) accuracyM);
        else out.append(accuracyM);
        out.append(",");
        if (speedMs != 0) out.append(speedMs);
        out.append(",");
        if (bearingDeg != 0) out.append(bearingDeg);

        out.append(",");
        if (gpsSatsUsed > 0) out.append(gpsSatsUsed);
        out.append(",");
        if (gpsSatsInView > 0) out.append(gpsSatsInView);
        out.append(",");
        // Each branch ends with a separator, so the ARFCN field starts right after it.
        if (mmapRequestEnabled && mmapLatitude != 0 && mmapLongitude != 0) {
            out.append(mmapLatitude);
            out.append(",");
            out.append(mmapLongitude);
            out.append(",");
        } else {
            out.append(",,");
        }

        // With none of the channel lookups available, ARFCN, BSIC and the version column stay
        // empty. Otherwise the first non-negative channel in the order LTE, WCDMA, GSM is written,
        // and the final comma leaves the version column empty.
        if (gsmArfcnMethod == null && wcdmaUarfcnMethod == null && lteEarfcnMethod == null) {
            out.append(",,");
        } else {
            if (lteEarfcn >= 0) {
                out.append(lteEarfcn);
            } else if (wcdmaUarfcn >= 0) {
                out.append(wcdmaUarfcn);
            } else if (gsmArfcn >= 0) {
                out.append(gsmArfcn);
            }
            out.append(",");
            if (gsmBsic >= 0) {
                out.append(gsmBsic);
            }
            out.append(",");
        }
        out.append("\n");
        return out.toString();
    } // end buildCellRow()

    /**
     * True when casting to int loses nothing, so 12.0 is whole and 12.5 is not. Values beyond int
     * range are never whole, because the cast saturates.
     */
    private boolean isWhole(double d) {
        return d == (int) d;

    }

    /**
     * Returns false when cell logging is off or no file is open. Any failed write closes the file
     * and returns false, and later rows are refused until a new file opens.
     */
    final synchronized boolean writeCellRow(WriteReason cause) {
        // writes a line to the cellFile
        if (!cellWriteEnabled) return false;
        if (cellStream == null) return false;
        // A TOUCH directly after a TOUCH is reported as written without writing, so repeated taps
        // add one row until another cause intervenes.
        if ((cause == WriteReason.TOUCH) && (lastWriteReason == WriteReason.TOUCH)) return true;
        if (cellWriteBusy) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        cellWriteBusy = true;

        String out = buildCellRow(cause);
        boolean ok = writeCellString(out);
        if (!ok) {
            closeCellFile();
            cellWriteBusy = false;
            return false;
        }
        cellRowIndex++;
        cellRowCount++;
        // setupCellFile resets cellRowCount, so each file gets 3334 data rows after its header
        // before a new file is opened. cellRowIndex is not reset and numbers the rows across all
        // files of the run.
        if (cellRowCount > 3333) {
            closeCellFile();
            setupCellFile("cell");
        }

        lastWriteReason = cause;
        cellWriteBusy = false;
        return true;
    } // end writeCellRow()

    /**
     * Encodes with the platform default charset. On an IOException cellStream is set to null, so
     * every later write returns false until setupCellFile opens a new file. Header, crash note and
     * debug comment lines go through here without counting as rows.
     */
    final boolean writeCellString(String out) {
        if (cellStream == null) return false;
        byte[] buffer = out.getBytes();
        try {
            cellStream.write(buffer, 0, buffer.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCellString", "File write failed " + e);
            cellStream = null;
            return false;
        }
    }   // end writeCellString()

    /**
     * Logs the text in debug mode even when no crash file could be opened.
     */
    private boolean writeCrashString(String out) {
        byte[] buffer = out.getBytes();
        if (debugEnabled) Log.e("writeCrashString", out);
        if (crashStream == null) return false;
        try {
            crashStream.write(buffer, 0, buffer.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCrashString", "File write failed " + e);
            crashStream = null;
            return false;
        }
    } // end writeCrashString()

    /**
     * Uses the same guards as writeCellRow, but without an enabled check; the GPS status listener
     * tests gpsWriteEnabled itself. The count is tested after incrementing, so a new file starts
     * after 6667 rows.
     */
    final synchronized boolean writeGpsRow(String gpsSentence) {
        // writes a line of the GPS file
        if (gpsStream == null) return false;
        if (gpsWriteBusy) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        gpsWriteBusy = true;

        boolean ok = writeGpsString(gpsSentence);
        if (!ok) {
            closeGpsNmeaFile();
            gpsWriteBusy = false;
            return false;
        }
        gpsRowIndex++;
        gpsRowCount++;
        // Closing and reopening here starts a new timestamped file and resets gpsRowCount, while
        // gpsRowIndex keeps counting.
        if (gpsRowCount > 6666) {
            closeGpsNmeaFile();
            setupGpsNmeaFile("gps");
        }

        gpsWriteBusy = false;
        return true;
    } // end writeGpsRow(String)

    /**
     * Same failure handling as writeCellString: an IOException clears gpsStream and makes later
     * writes return false.
     */
    private boolean writeGpsString(String out) {
        if (gpsStream == null) return false;
        byte[] buffer = out.getBytes();
        try {
            gpsStream.write(buffer, 0, buffer.length);
            return true;
        } catch (IOException e) {
            Log.e("writeGpsString", "File write failed " + e);
            gpsStream = null;
            return false;
        }
    }// end writeGpsString()

    /**
     * Must run after setContentView. Every updateLineN writes to one of these views without a null
     * check.
     */
    private void initTextViews() {
        if (debugEnabled) Log.d("initializetxt", "in [initializetxt()]...");
        line1View = findViewById(R.id.txt_message_1);
        line2View = findViewById(R.id.txt_message_2);
        line3View = findViewById(R.id.txt_message_3);
        line4View = findViewById(R.id.txt_message_4);
        line5View = findViewById(R.id.txt_message_5);
        line6View = findViewById(R.id.txt_message_6);
        line7View = findViewById(R.id.txt_message_7);
        line8View = findViewById(R.id.txt_message_8);
        line9View = findViewById(R.id.txt_message_9);
        line10View = findViewById(R.id.txt_message_10);
        line11View = findViewById(R.id.txt_message_11);
    } // end initTextViews

    /**
     * Every toast counts as activity and restores brightness. A toneType of zero or below, such as
     * the -1 used for the version toast, plays nothing.
     */
    final void showToast(CharSequence message, int duration, int toneType) {
        resetScreenDimTimer();
        if (soundEnabled) {
            if (toneType > 0) playTone(toneType, 500);
        }
        Toast.makeText(this, message, duration).show();
    }  // end showToast

    /**
     * From API 17 the XML menu is inflated and kept in optionsMenu. Below that, fillMenu builds
     * text items that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (debugEnabled) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");

        if (Build.VERSION.SDK_INT >= 17) {
            this.optionsMenu = menu;
            // Use  MenuInflater to inflate the menu view from xml
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.mainmenu, menu);
            return true;
        } else {
            super.onCreateOptionsMenu(menu);
            fillMenu(menu);
        }
        return true;
    }    // end onCreateOptionsMenu


    /**
     * Runs before each display. On API 17 and up it syncs the check marks with current state,
     * including the system airplane setting. Below that it rebuilds the menu so the asterisks in
     * the labels reflect the current state.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (debugEnabled) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");

        if (Build.VERSION.SDK_INT >= 17) {
            menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
            menu.findItem(R.id.menuCenter).setChecked(autoCenter);
            menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
            menu.findItem(R.id.menuLongTime).setChecked(longTime);
            menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
            menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
            menu.findItem(R.id.menuNmea).setChecked(nmeaWriteEnabled);
            menu.findItem(R.id.menuSound).setChecked(soundEnabled);
            // isAirplaneMode reads Settings.Global, available from API 17, which this branch
            // guarantees.
            menu.findItem(R.id.menuAirplane).setChecked(isAirplaneMode(this));
            menu.findItem(R.id.menuDebug).setChecked(debugMenuEnabled);

        } else {
            menu.clear();
            fillMenu(menu);
        }
        return true;
    }

    /**
     * Writes a SAVE row, then closes each open log, reports its path and row count in a toast, and
     * opens a new one at once. The count is still the closed file's, because only the setup
     * methods reset it.
     */
    private void saveLogs() {
        // closes the current log files and opens new ones
        if (cellWriteEnabled) {
            if (cellStream != null) writeCellRow(WriteReason.SAVE);
        }
        if (cellStream != null) {
            closeCellFile();
            String message = "Saved: " + cellLogDir + File.separator + cellFileName + " with " + cellRowCount + " lines";
            showToast(message, Toast.LENGTH_LONG, ToneGenerator.TONE_DTMF_7);
            setupCellFile("cell");
        }

        if (gpsStream != null) {
            closeGpsNmeaFile();
            String message = "Saved: " + gpsLogDir + File.separator + gpsFileName + " with " + gpsRowCount + " lines";
            showToast(message, Toast.LENGTH_LONG, ToneGenerator.TONE_DTMF_7);
            setupGpsNmeaFile("gps");
        }
    }  // end saveLogs

    /**
     * Listeners are removed first. exitApp then writes an EXIT row, closes the files, saves
     * preferences and ends the process at once.
     */
    private void doExit() {
        if (debugEnabled) Log.d("doExit", "leaving activity...");

        stopListeners();
        exitApp(null, WriteReason.EXIT);
    }  // end doExit()

    public void onMenuSave(MenuItem item) {
        if (debugEnabled) Log.w("onMenuSave", "Save " + item);
        saveLogs();
    }

    public void onMenuExit(MenuItem item) {
        if (debugEnabled) Log.w("onMenuExit", "Exit " + item);
        doExit();
    }

    public void onMenuFlush(MenuItem item) {
        if (debugEnabled) Log.w("onMenuFlush", "" + item);
        actionBar.hide();
    }

    public void onMenuVersion(MenuItem item) {
        if (debugEnabled) Log.w("onMenuVersion", "Version " + item);
        showToast(versionString(), Toast.LENGTH_LONG, -1);
    }

    /**
     * The menu toggles flip the check mark and the field together. The new value is stored with
     * the other preferences on the next pause or exit.
     */
    public void onMenuSatellite(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            satelliteView = false;
        } else {
            item.setChecked(true);
            satelliteView = true;
        }
        mapView.setSatellite(satelliteView);
    }

    public void onMenuCenter(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            autoCenter = false;
        } else {
            item.setChecked(true);
            autoCenter = true;
            centerOnBase(true);
        }
    }

    /**
     * setGpsParams re-registers location updates with the new minimum distance or interval.
     */
    public void onMenuLargeStep(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            largeStep = false;
        } else {
            item.setChecked(true);
            largeStep = true;
        }
        setGpsParams();
    }

    public void onMenuLongTime(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            longTime = false;
        } else {
            item.setChecked(true);
            longTime = true;
        }
        setGpsParams();
    }

    /**
     * Turning logging off closes the current file, and turning it on opens a new one with a fresh
     * header.
     */
    public void onMenuCell(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (cellStream != null) closeCellFile();
            cellWriteEnabled = false;
        } else {
            item.setChecked(true);
            cellWriteEnabled = true;
            if (cellStream == null) setupCellFile("cell");
        }
    }

    /**
     * GPS and NMEA share one file, which is closed only when NMEA logging is off too. Turning GPS
     * logging on opens the file if needed, but status rows start only once startListeners has
     * added the status listener.
     */
    public void onMenuGps(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null) {
                if (!nmeaWriteEnabled) closeGpsNmeaFile();
            }
            gpsWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) setupGpsNmeaFile("gps");
            gpsWriteEnabled = true;
        }
    }

    /**
     * Mirror of onMenuGps: the shared file is closed only when GPS logging is off too.
     */
    public void onMenuNmea(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null) {
                if (!gpsWriteEnabled) closeGpsNmeaFile();
            }
            nmeaWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) setupGpsNmeaFile("gps");
            nmeaWriteEnabled = true;
        }
    }

    /**
     * The tone generator is created on first enable and kept afterwards.
     */
    public void onMenuSound(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            soundEnabled = false;
        } else {
            item.setChecked(true);
            soundEnabled = true;
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * debugMenuEnabled adds comment rows with raw cell info to the cell log, and makes the dimming
     * long-press throw.
     */
    public void onMenuDebug(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            debugMenuEnabled = false;
        } else {
            item.setChecked(true);
            debugMenuEnabled = true;
        }
    }

    /**
     * Only opens the system airplane mode settings screen; the check mark is read back from the
     * setting in onPrepareOptionsMenu.
     */
    public void onMenuAirplane(MenuItem item) {
        Intent settingsIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Item ids are MenuId ordinals, which onOptionsItemSelected maps back with MenuId.fromId. Each
     * group pairs a choice with its opposite, and the asterisk marks the active one of each pair.
     */
    private void fillMenu(Menu menu) {
        if (debugEnabled) Log.e("fillMenu", "in [FillMenu()]..." + menu);
        menu.add(Menu.FIRST, MenuId.IEXIT.ordinal(), 3, "Exit");
        menu.add(Menu.FIRST, MenuId.ISAVE.ordinal(), 6, "Save");
        menu.add(Menu.FIRST, MenuId.IVERSION.ordinal(), 7, "Version Info");
        menu.add(Menu.FIRST, MenuId.IAIRPLANE.ordinal(), 8, "Toggle Airplane Mode");
        String mapLabel = "Map View " + (satelliteView ? "" : "*");
        menu.add(Menu.FIRST + 1, MenuId.IMAPVIEW.ordinal(), 1, mapLabel);
        String satelliteLabel = "Satellite " + (satelliteView ? "*" : "");
        menu.add(Menu.FIRST + 1, MenuId.ISATELLITE.ordinal(), 4, satelliteLabel);
        String centerLabel = "Auto Center " + (autoCenter ? "*" : "");
        menu.add(Menu.FIRST + 2, MenuId.ICENTERVIEW.ordinal(), 2, centerLabel);
        String dontCenterLabel = "Don't Center " + (autoCenter ? "" : "*");
        menu.add(Menu.FIRST + 2, MenuId.IDONTCENTER.ordinal(), 5, dontCenterLabel);
        String smallStepLabel = "Small Step 20 m " + (largeStep ? "" : "*");
        menu.add(Menu.FIRST + 3, MenuId.ISMALLSTEP.ordinal(), 9, smallStepLabel);
        String largeStepLabel = "Large Step 100 m " + (largeStep ? "*" : "");
        menu.add(Menu.FIRST + 3, MenuId.ILARGESTEP.ordinal(), 10, largeStepLabel);
        String shortTimeLabel = "Short Time 2 sec " + (longTime ? "" : "*");
        menu.add(Menu.FIRST + 4, MenuId.ISHORTTIME.ordinal(), 11, shortTimeLabel);
        String longTimeLabel = "Long Time 10 sec " + (longTime ? "*" : "");
        menu.add(Menu.FIRST + 4, MenuId.ILONGTIME.ordinal(), 12, longTimeLabel);
    }    // end fillMenu

    /**
     * Handles the items built by fillMenu. Ids that MenuId does not handle here go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (debugEnabled) Log.e("onOptionsItemSelected", "Menu Item: ID [" + itemID + "] selected");
        MenuId menuSelection = MenuId.fromId(itemID);
        switch (menuSelection) {
            // The airplane item has no action in this path.
            case IAIRPLANE:
                break;
            case ICENTERVIEW:
                autoCenter = true;
                centerOnBase(true);
                break;
            case IDONTCENTER:
                autoCenter = false;
                break;
            case IEXIT:
                doExit();
                break;
            case ILARGESTEP:
                largeStep = true;
                setGpsParams();
                break;
            case ILONGTIME:
                longTime = true;
                setGpsParams();
                break;
            case IMAPVIEW:
                satelliteView = false;
                mapView.setSatellite(false);
                break;
            case ISATELLITE:
                satelliteView = true;
                mapView.setSatellite(true);
                break;
            case ISAVE:
                saveLogs();
                break;
            case ISHORTTIME:
                longTime = false;
                setGpsParams();
                break;
            case ISMALLSTEP:
                largeStep = false;
                setGpsParams();
                break;
            case IVERSION:
                showToast(versionString(), Toast.LENGTH_LONG, -1);
                break;
            default:
                if (debugEnabled) Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + itemID);
                return super.onOptionsItemSelected(item);
        }    // end switch
        return true;
    }    // end onOptionsItemSelected

    /**
     * Settings.Global exists from API 17, and onPrepareOptionsMenu calls this only in its API 17
     * branch. The default of 0 reads as airplane mode off.
     */
    private static boolean isAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }  // end isAirplaneMode

    /**
     * The same version text names the last column in csvHeader.
     */
    private String versionString() {
        return "Version 2.2.412 (412)  (release)";
    } // end versionString()

    /**
     * With a null cause the process ends at once. With a cause, a toast names it and exitTask ends
     * the process 10 s later. Both paths first write a final row, close both logs and save
     * preferences.
     */
    final void exitApp(String cause, WriteReason writeReason) {
        if (cellWriteEnabled) {
            if (cellStream != null) writeCellRow(writeReason);
        }
        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();
        saveState();
        if (debugEnabled) Log.i("exitApp", "******************************************** exitApp");
        if (cause != null) {
            showToast("Exiting: " + cause, Toast.LENGTH_LONG, ToneGenerator.TONE_DTMF_P);
            mainHandler.postDelayed(exitTask, 10000); //delay for 10 sec.
        } else {
            System.runFinalization();
            Runtime.getRuntime().exit(0);
        }
    }    // end exitApp(cause)

    /**
     * Removes and re-requests location updates with the current longTime and largeStep values.
     * When updates were not active, for example after onPause, it requests them anyway.
     */
    private void setGpsParams() {
        if (debugEnabled) Log.d("setGPSParams", "in [setGPSParams()]...");
        if (locationManager == null) return;
        if (locationUpdatesActive) {
            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.removeUpdates(locationListener);
                locationUpdatesActive = false;
            }
            else {
                Log.e("setGPSParams" , "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        final int minTimeShort = 1000 * 2;
        final int minTimeLong = 1000 * 10;
        int minTime;
        if (longTime) {
            minTime = minTimeLong;
        } else {
            minTime = minTimeShort;
        }
        float minDistance;
        final int minDistanceSmall = 20;
        final int minDistanceLarge = 100;
        if (largeStep) {
            minDistance = minDistanceLarge;
        } else {
            minDistance = minDistanceSmall;
        }
        if (debugEnabled) Log.d("setGPSParams", "GPS minDistance " + minDistance + " minTime " + minTime);
        if (!locationUpdatesActive) {
            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        minTime, minDistance, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        minTime, minDistance, locationListener);
                locationUpdatesActive = true;
            }
            else {
                Log.e("setGPSParams" , "ACCESS_FINE_LOCATION permission not granted");
            }
        }
    } // end setGpsParams()

    
    private String phoneTypeName(int type) {
        String result;
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                result = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                result = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                result = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                result = "SIP";
                break;
            default:
                result = "Unknown PhoneType " + type;
                break;
        }
        return result;

    } // end phoneTypeName()

    /**
     * For example, "android.intent.action.BATTERY_LOW" becomes "BATTERY_LOW". With no dot, or a
     * dot as the last character, the whole name is returned.
     */
    final String afterLastDot(String name) {

        int len = name.length();
        int lastDot = name.lastIndexOf('.');
        String lastPart = "";
        if ((lastDot >= 0) && (lastDot + 1 < len)) {
            int nameIdx = lastDot + 1;
            try {
                lastPart = name.substring(nameIdx);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds " + e);
                lastPart = name;
            }
        } else lastPart = name;

        return lastPart;
    } // end afterLastDot()

    /**
     * Names the LocationProvider status codes; any other code prints as "unknown" followed by the
     * number.
     */
    final String serviceStateName(int status) {
        String result;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                result = "Out of service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                result = "Temporarily unavailable";
                break;
            case LocationProvider.AVAILABLE:
                result = "Available";
                break;
            default:
                result = "unknown " + status;
        }
        return result;
    } // end serviceStateName

    /**
     * Uses the hidden getNetworkTypeName; without it, or on any failure, the result is "unknown".
     * Prefixes are shortened, so "CDMA - EvDo rev. A" becomes "EvDo rev. A" and then "EvDo A".
     */
    final String networkTypeName(int type) {
        String result = "unknown";

        if (getNetworkTypeNameMethod != null) {
            try {
                String networkTypeString = (String) getNetworkTypeNameMethod.invoke(telephonyManager, type);
                // A null result from the hidden method throws here and is reported as "unknown" by
                // the final catch.
                if (networkTypeString.startsWith("CDMA - ")) {
                    networkTypeString = networkTypeString.substring(7);
                }
                if (networkTypeString.startsWith("EvDo rev. ")) {
                    networkTypeString = "EvDo " + networkTypeString.substring(10);
                }
                result = networkTypeString;
            } catch (SecurityException e) {
                Log.e("decodeNetworkType", "SecurityException " + e);
                result = "unknown";
            } catch (InvocationTargetException e) {
                Log.e("decodeNetworkType", "InvocationTargetException " + e);
                result = "unknown";
            } catch (IllegalAccessException e) {
                Log.e("decodeNetworkType", "IllegalAccessException " + e);
                result = "unknown";
            } catch (IllegalArgumentException e) {
                Log.e("decodeNetworkType", "IllegalArgumentException " + e);
                result = "unknown";
            } catch (Exception e) {
                Log.e("decodeNetworkType", "Exception " + e);
                result = "unknown";
            }
        }

        return result;
    } // end networkTypeName

    /**
     * For example, 2 gives "connected (2)", and an unlisted value gives "unknown (n)".
     */
    final String connectionStateName(int connectionState) {
        String state = "unknown";
        switch (connectionState) {
            case TelephonyManager.DATA_DISCONNECTED:
                state = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                state = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                state = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                state = "suspended";
                break;
        }
        state += " (" + connectionState + ")";
        return state;
    } // end connectionStateName()

    /**
     * NETWORK_TYPE_UNKNOWN is replaced by the phone's current network type before the test.
     * isUmtsType and isLteType do the same.
     */
    private boolean isGprsType(int netType) {
        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) netType = telephonyManager.getNetworkType();
        return (netType == TelephonyManager.NETWORK_TYPE_GPRS || netType == TelephonyManager.NETWORK_TYPE_EDGE
                || netType == TelephonyManager.NETWORK_TYPE_CDMA || netType == TelephonyManager.NETWORK_TYPE_1xRTT
                || netType == TelephonyManager.NETWORK_TYPE_IDEN);
    } // end isGprsType(int Type)

    private boolean isUmtsType(int netType) {
        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) netType = telephonyManager.getNetworkType();

        return (netType == TelephonyManager.NETWORK_TYPE_UMTS || netType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_A || netType == TelephonyManager.NETWORK_TYPE_HSDPA
                || netType == TelephonyManager.NETWORK_TYPE_HSUPA || netType == TelephonyManager.NETWORK_TYPE_HSPA
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_B || netType == TelephonyManager.NETWORK_TYPE_EHRPD
                || netType == TelephonyManager.NETWORK_TYPE_HSPAP);
    }   // end isUmtsType(int Type)

    private boolean isLteType(int netType) {
        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) netType = telephonyManager.getNetworkType();
        return (netType == TelephonyManager.NETWORK_TYPE_LTE);
    } // end isLteType(int Type)

    /**
     * When available, returns the hidden network class code plus one (class 3 → 4). Otherwise the
     * type lists decide: LTE → 4, the UMTS list → 3, the GPRS list → 2, anything else 0, which
     * callers print as "0G".
     */
    private int networkGeneration(int netType) {
        if (getNetworkClassMethod != null) {
            try {

                int networkClassCode = (Integer) getNetworkClassMethod.invoke(telephonyManager, netType);
                return networkClassCode + 1;
            } catch (SecurityException e) {
                Log.e("decodeNetworkClass", "SecurityException " + e);
            } catch (InvocationTargetException e) {
                Log.e("decodeNetworkClass", "InvocationTargetException " + e);
            } catch (IllegalAccessException e) {
                Log.e("decodeNetworkClass", "IllegalAccessException " + e);
            } catch (IllegalArgumentException e) {
                Log.e("decodeNetworkClass", "IllegalArgumentException " + e);
            } catch (Exception e) {
                Log.e("decodeNetworkClass", "Exception " + e);
            }
        }
        if (isLteType(netType)) return 4;
        if (isUmtsType(netType)) return 3;
        if (isGprsType(netType)) return 2;
        return 0;
    }  // end networkGeneration()

    /**
     * Clears the previous MMAP position and, when the ids look valid, sends the request on a new
     * thread. For CDMA the same slots carry SID, NID and BID. Otherwise status -6 is shown as
     * IDLE, and the MMAP marker and circle are removed.
     */
    final void requestMmapLocation(int mcc, int mnc, int lac, int cid, boolean isGsm) {
        // Request the location of the current base station from the MMAP service
        mmapLongitude = 0;
        mmapLatitude = 0;
        // The MNC, LAC and CID must be positive and neither 65535 nor Integer.MAX_VALUE. The MCC
        // is passed through unchecked.
        if ((mnc > 0) && (lac > 0) && (cid > 0) && (lac != 65535) && (cid != 65535) &&
                (lac != Integer.MAX_VALUE) && (cid != Integer.MAX_VALUE)) {
            if (debugEnabled) {
                if (isGsm) {
                    Log.i("mmapRequestLocation", "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid + " gsm");
                } else {
                    Log.i("mmapRequestLocation", "MCC " + mcc + " SID " + mnc + " NID " + lac + " BID " + cid + " cdma");
                }
            }
            Runnable mmapRequestTask = new Runnable() {
                public void run() {
                    sendMmapRequest(mcc, mnc, lac, cid, isGsm, "mmapRequestLocation");
                }
            };
            // Each request gets its own thread, and nothing stops two requests from overlapping.
            Thread t = new Thread(mmapRequestTask);
            t.start();

        } else {
            mmapStatus = -6;  // unable to get info
            updateLine7(mmapStatus, isGsm);
            updateMmapMarker(false, sectorDigit);
            if (mmapOverlayItem != null) markerOverlay.removeItem(mmapOverlayItem);
            mmapOverlayItem = null;
        }
    }  // end requestMmapLocation()

    /**
     * Runs on a worker thread. Connect and read each time out after 10 s, and chunked mode 0 uses
     * the default chunk size. Local failures map to status -2..-5; a reply that ends early raises
     * an IOException and gives -5. The MMAP fields are written on this thread. Line 7, the marker
     * and an MMAP cell row are then updated on the main thread. logTag only tags the log lines.
     */
    void sendMmapRequest(final int mcc, final int mnc, final int lac, final int cid,
                         final boolean isGsm, String logTag) {
        HttpURLConnection httpURLconnection = null;

        try {
            URL mmapUrl = new URL(mmapServerUrl);

            httpURLconnection = (HttpURLConnection) mmapUrl.openConnection();
            // A connect or read timeout raises SocketTimeoutException, which is reported as status
            // -2.
            httpURLconnection.setConnectTimeout(10000);
            httpURLconnection.setReadTimeout(10000);
            httpURLconnection.setDoOutput(true);
            httpURLconnection.setChunkedStreamingMode(0);

            OutputStream output = new BufferedOutputStream(httpURLconnection.getOutputStream());
            writeMmapRequest(output, mcc, mnc, lac, cid, isGsm);

            InputStream input = new BufferedInputStream(httpURLconnection.getInputStream());
            // readMmapReply also stores mmapStatus itself before returning it.
            mmapStatus = readMmapReply(input);

        } catch (MalformedURLException e) {
            mmapStatus = -3;  // use -3 for malformed URL exception
            Log.e(logTag, "HTTP malformed URL " + e);

        } catch (SocketTimeoutException e) {
            mmapStatus = -2;  // use -2 for connection timeout
            Log.e(logTag, "HTTP SocketTimeout " + e);

        } catch (ProtocolException e) {
            mmapStatus = -4;  // use -4 for protocol exception
            Log.e(logTag, "HTTP protocol error " + e);

        } catch (IOException e) {
            mmapStatus = -5;  // use -5 for general IOexception
            Log.e(logTag, "HTTP I/O exception " + e);

        } finally {
            if (httpURLconnection != null) {
                httpURLconnection.disconnect();
            }
        }
        // Posted after the finally block, so it runs whether the request succeeded or failed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLine7(mmapStatus, isGsm);
                updateMmapMarker((mmapStatus == 0), sectorDigit);
                if (cellWriteEnabled) {
                    if (cellStream != null) writeCellRow(WriteReason.MMAP);
                }
            }
        });

    }  // end sendMmapRequest

    /**
     * Reads the reply big-endian: a short version, a byte revision and an int status. For status 0
     * it then reads latitude and longitude in microdegrees, the radius in meters, one skipped int
     * and a UTF status text. For example, a latitude of 37422000 becomes 37.422. A non-zero status
     * zeroes the position and radius.
     */
    private int readMmapReply(InputStream input) throws IOException {
        short version;
        byte revision;
        DataInputStream data = new DataInputStream(input);
        version = data.readShort();
        revision = data.readByte();
        // A mismatch is only logged, and the rest of the reply is parsed with the same layout.
        if ((version != mmapProtocolVersion) || (revision != mmapProtocolRevision)) {
            Log.e("ReadMmapData", "MMAP version revision " + version + " " + revision + " versus " + mmapProtocolVersion + " " + mmapProtocolRevision);
        }

        mmapStatus = data.readInt();
        if (mmapStatus == 0) {
            int latitude = data.readInt();
            int longitude = data.readInt();
            mmapLatitude = latitude / 1000000.0;
            mmapLongitude = longitude / 1000000.0;
            mmapRadius = data.readInt();
            data.readInt(); // not used
            String statusMessage = data.readUTF();
            if (statusMessage.length() > 0) {
                Log.e("ReadMmapData", "MMAP " + version + " " + revision + " " + latitude + " " + longitude + " " + statusMessage);
            }
        } else {
            mmapRadius = 0;
            mmapLongitude = 0;
            mmapLatitude = 0;
        }

        return mmapStatus;

    } // end readMmapReply

    /**
     * Writes the request big-endian in a fixed order: version, a zero time, four fixed strings,
     * revision, two zero ints, the radio flag, an empty string, then CID, LAC, MNC, MCC, -1 and 0.
     * The flag is 4 for CDMA and 0 for GSM.
     */
    private void writeMmapRequest(OutputStream output, int mcc, int mnc, int lac, int cid, boolean isGsm) throws IOException {
        if (!isGsm) {
            mmapFlag = 4;  // CDMA
        } else {
            mmapFlag = 0;  // GSM
        }
        long lastLocTime = 0;
        String statusMessage = "";
        DataOutputStream data = new DataOutputStream(output); 		// Prepare data stream
        data.writeShort(mmapProtocolVersion);
        data.writeLong(lastLocTime);
        data.writeUTF("us");
        data.writeUTF("Motorola Nexus 6");
        data.writeUTF("1.0");
        data.writeUTF("Web");
        data.writeByte(mmapProtocolRevision);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(mmapFlag);
        data.writeUTF(statusMessage);
        data.writeInt(cid); // cell id
        data.writeInt(lac); // location area code
        // A negative MNC is sent as 0.
        data.writeInt((mnc < 0) ? 0 : mnc); //  MNC (SID for CDMA)
        data.writeInt(mcc); //  MCC
        data.writeInt(-1);
        data.writeInt(0);
        data.flush();
    } // end writeMmapRequest()

    /**
     * Returns the first non-loopback address whose text contains a dot, meaning an IPv4 address,
     * since IPv6 text uses colons. The localIp field is overwritten along the way, also by IPv6
     * addresses that are skipped. The caller then replaces it with the return value, which is null
     * when none is found.
     */
    private String localIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface anInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = anInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIp = inetAddress.getHostAddress();
                        // first IPv4 address that is not loopback
                        if (localIp.indexOf('.') >= 0) return localIp;

                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getAndroidIP", "SockedException in getting local IP " + e);
        }
        return null;
    } // end localIpAddress

    /**
     * The lookup runs on a new thread with a 10 s connect timeout. publicIp is cleared at the
     * start, then set from one read of at most 32 bytes, dropping one trailing newline. Line 8 is
     * redrawn on the main thread only after a successful read. On failure or an empty answer
     * publicIp stays null and line 8 keeps its old text.
     */
    private void fetchPublicIp() {
        Runnable getIpTask = new Runnable() {
            public void run() {
                HttpURLConnection httpURLconnection = null;

                publicIp = null;
                try {
                    URL ipcheck = new URL(ipCheckUrl);
                    httpURLconnection = (HttpURLConnection) ipcheck.openConnection();
                    httpURLconnection.setConnectTimeout(10000);
                    InputStream input = new BufferedInputStream(httpURLconnection.getInputStream());
                    // One read of at most 32 bytes is taken as the whole answer.
                    byte[] receptor = new byte[32];
                    int nChars = input.read(receptor);
                    // An empty read leaves publicIp null and skips the redraw. The finally block
                    // still disconnects.
                    if (nChars <= 0) return;
                    if (receptor[nChars - 1] == '\n') nChars = nChars - 1;
                    publicIp = new String(receptor, 0, nChars);
                    Log.w("getCurrentIP", "returned " + nChars + " " + publicIp);

                } catch (MalformedURLException e) {
                    Log.e("getCurrentIP", "HTTP malformed URL " + e);
                    return;
                } catch (SocketTimeoutException e) {
                    Log.e("getCurrentIP", "HTTP SocketTimeout " + e);
                    return;
                } catch (ProtocolException e) {
                    Log.e("getCurrentIP", "HTTP protocol error " + e);
                    return;
                } catch (IOException e) {
                    Log.e("getCurrentIP", "HTTP I/O exception " + e);
                    return;
                } finally {
                    if (httpURLconnection != null) httpURLconnection.disconnect();
                }
                // runs on main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLine8();
                    }
                });
            }
        };
        Thread t = new Thread(getIpTask);
        t.start();
    }  // end fetchPublicIp()

    /**
     * Subtracts 256000 for each whole 1000 in the id shifted right by 8, then splits the low 24
     * bits into six 4-bit digits. Only when digits 5 and 1 are zero does it pack digits 4, 0, 3
     * and 2 into 16 bits; otherwise it returns -1.
     */
    private int decodeCellId(int cellId) {
        int ret = -1;
        int[] x = new int[6];
        // For example, 0x32105 shifted right by 8 is 0x321, which is 801, below 1000, so nothing
        // is subtracted.
        int y = cellId - ((cellId >>> 8) / 1000) * 1000 * 256;
        for (int i = 0; i < 6; i++) {
            x[i] = y & 0xF;
            y = y >>> 4;
        }

        // Continuing the example, the digits are 5, 0, 1, 2, 3, 0, so the result is 0x3521, which
        // is 13601.
        if (x[5] == 0 && x[1] == 0) {
            ret = (x[4] << 12) | (x[0] << 8)  | (x[3] << 4)  | x[2];
        }
        return ret;
    } // end decodeCellId()
}
