package com.brivorio.android.lepton;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;

public class Bluetooth {
    public static String TAG = "Lepton";

    public static boolean ALLOW_WIFI = true;

    public static String LAST_CONNECTED_DEVICE = "";
    private static boolean FIRST_UPDATE = true; // Used to show "Loading 3D Scene" message at the very first update

    public static boolean QUATERNIONS = false;
    public static boolean INTERPOLATE_FP = true;

    public static boolean NO_WRITE_RESPONSE = true;
    private static boolean AUTO_RECONNECT = false;

    public static double SCANNING_TIMEOUT = 3.0; // 3 seconds before we present a list of available servers
    private static double SCANNING_START_TIME;

    private static BluetoothAdapter bluetoothAdapter;
    private static int REQUEST_ENABLE_BT = 1;

    private static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private static BluetoothGattCharacteristic writeCharacteristic;
    private static BluetoothGattCharacteristic notifyCharacteristic;
    private static BluetoothGatt bluetoothGatt;
    private static Vector<byte[] > writeQueue = new Vector<byte[] >();
    private static byte[] lastClientModelView = null; // Special non-queued message
    private static String writeCharacteristicUUID;
    private static String notifyCharacteristicUUID;
    private static BluetoothLeScanner scanner;
    private static boolean scanning;
    private static BluetoothAdapter.LeScanCallback leScanCallback;
    private static BluetoothDevice matchedDevice;
    private static Vector<BluetoothDevice> matchedDevices = new Vector<BluetoothDevice>();
    private static Vector<BluetoothDevice> bondedDevices = new Vector<BluetoothDevice>();
    private static Callback bluetoothCallback;
    private static Handler handler;
    private static ScanResults scanResults;

    private static double WRITE_TIMEOUT = 2.0;  // 2 second write timeout before showing "Bluetooth connection lost" message
    private static double LAST_SENT_TIME;
    private static double LAST_MESSAGE_TIME;

    private static boolean BLUETOOTH_CONNECTION_LOST;
    private static double SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;

    private static boolean VR_SERVER_NOT_RESPONDING;

    private static Hashtable<String, byte[]> postponedPackets = null;
    private static HashSet<String> affectedObjects = new HashSet<String>();
    private static int createdObjects = 0;

    public static boolean SHOW_INIT_MENU = false;

    private static boolean LAST_SENT_MSG;

    private static int packetsCount;
    private static double startTime;
    private static String shrinkObjectName = ""; // Special "*" notation for shrink mode support

    private static boolean SUBSCRIBED;

    public static WebSocket CONNECTION_REQUEST_FROM = null;

    private static final long SCAN_PERIOD = 10000;  // 10 seconds

    /**
     * Returns names as "['a','b']" in matchedDevices order, the positions connect expects; names
     * are not escaped.
     */
    public static String getMatchedDevices() {
    	String result = "[";
    	for (int i = 0; i < matchedDevices.size(); i++) {
    		if (i > 0) {
    			result+=",";
    		}
    		result+="'" + matchedDevices.elementAt(i).getName() + "'";

    	}
    	return result + "]";
    }

    /**
     * Rebuilds bondedDevices in the order of the returned names, so a position in this list can be
     * passed to connectBonded.
     */
    public static String getBondedDevices() {
        bondedDevices.clear();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        String result = "[";
        boolean first = true;
        for (Iterator<BluetoothDevice> i = pairedDevices.iterator(); i.hasNext(); first = false) {
            if (!first) {
                result+=",";
            }
            BluetoothDevice device = i.next();
            bondedDevices.add(device);
            result+="'" + device.getName() + "'";
            Log.w(TAG, "Connected device: " + device.getName());
        }
        return result + "]";
    }

    public static void setUUIDs(String BASE_URL) {
        Lepton.UUID = uuidFromBaseURL(0, BASE_URL);
        writeCharacteristicUUID = uuidFromBaseURL(1, BASE_URL);
        writeCharacteristic = new BluetoothGattCharacteristic(java.util.UUID.fromString(writeCharacteristicUUID),
                NO_WRITE_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        notifyCharacteristicUUID = uuidFromBaseURL(2, BASE_URL);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notifyCharacteristicUUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /**
     * Only the first call sets up the adapter, scans and starts the write thread; later calls,
     * after a lost link, just search again, so at most one write thread is started here.
     */
    public static boolean init() {
        if (bluetoothAdapter != null) {
            search(); // We called init after losing BLE connection
            return true;
        }
        // UUIDs are derived before scanning because startScan filters on Lepton.UUID.
        setUUIDs(null);
        Log.w(TAG, "UUID from BASE_URL: " + Lepton.UUID);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            Log.w(TAG, "Device does not support Bluetooth");
            return false;
        }

        Log.w(TAG, "Device supports Bluetooth");

        // Bluetooth is supported, now enabled ?
        if (!bluetoothAdapter.isEnabled()) {
            // Request for the user to enable it
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Lepton.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            Log.w(TAG, "Bluetooth is enabled");
        }

        startScan();

        Log.w(TAG, "***** Connected devices");
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (Iterator<BluetoothDevice> i = pairedDevices.iterator(); i.hasNext(); ) {
            BluetoothDevice device = i.next();
            Log.w(TAG, "Connected device: " + device.getName());
        }

        Thread thread = new Thread(new WriteThread());
        thread.start();

        return true;
    }

    public static void leptonVRMenu() {
        ContentManagerQS cm = new ContentManagerQS(false); // Do not Stop Threads (if any)
        cm.checkConnectivity();
        String[] menuText = new String[2];
        if (cm.connectivity == ContentManagerQS.Connectivity.NO_CONNECTIVITY) {
            String message[] = {"Please enable WiFi and restart LeptonVR app", "***** LeptonVR v." + Version.VERSION};
            LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, message, "Arial", 32);
            return;
        }

        Log.w(TAG, "Show LeptonVR menu");
        byte[] title = ContentManagerQS.loadFileBytes(ContentManagerQS.TITLE_FILE);
        String tempTitle;
        if (title != null) {
            String title_text = new String(title);
            // Long titles are cut to 55 characters plus "...".
            if ((title_text).length() > 55) {
                title_text = title_text.substring(0, 55) + "...";
            }
            tempTitle = "Start " + title_text;
        } else {
            tempTitle = "No loaded app";
        }
        String tempProject = ContentManagerQS.loadVRFromProjects(true);
        if (tempProject.length() > 55) {
            tempProject = tempProject.substring(0, 55) + "...";
        }
        String loadFile = "Load " + tempProject;
        String menuTitle = loadFile + "\n" + tempTitle;
        menuText[0] = loadFile;
        menuText[1] = tempTitle;

        Log.w(TAG, "Create VR menu " + menuTitle);
        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, new String[]{menuText[0], menuText[1], "***** LeptonVR v." + Version.VERSION}, "Arial", 32);
        VR_Client.VR_MENU_MODE = true;
        menu = MENU.LEPTONVR_MENU_MODE;
    }

    public static void connectionMenu() {
        if (ALLOW_WIFI) {
            Log.w(TAG, "Show Connection menu");
            LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, new String[]{"(App Version " + Version.VERSION + ")", "Connect over WiFi", "Connect over Bluetooth"}, "Arial", 32);
            VR_Client.VR_MENU_MODE = true;
            menu = MENU.CONNECTION_MENU_MODE;
        } else {
            init();
        }
    }

    public static void rescanMenu() {
        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, new String[]{"Ensure the app is running on iPAD in 3D view and RESTART SCAN"}, "Arial", 32);
        VR_Client.VR_MENU_MODE = true;
        menu = MENU.RESCAN_MENU_MODE;

    }

    enum MENU {
        NONE,
        CONNECTION_MENU_MODE,
        DEVICE_MENU_MODE,
        RESCAN_MENU_MODE,
        LEPTONVR_MENU_MODE
    }

    public static MENU menu = MENU.NONE;

    public static void handleMenuItem(int position) {
        Log.w(TAG, "***** Handle menu item " + position + " of " + menu);

        if (menu == MENU.CONNECTION_MENU_MODE && position == 0) {
            return; // This is not a menu item, this is a "message"
        }

        LeptonVRDialog.dismissVRDialog();

        switch (menu) {
            default:
                break;

            case LEPTONVR_MENU_MODE:
                menu = MENU.NONE;
                VR_Client.VR_MENU_MODE = false;
                Intent t;
                if (position == 0) {
                    ContentManagerQS.loadVRFromProjects(false);
                    ContentManagerQS.deleteManifestNameFile();
                    ContentManagerQS.deleteManifestNameFile();
                }
                if (position == 1) {
                    ContentManagerQS.readVRFromDrive();
                }
                if (Lepton.OCULUS_DEVICE) {
                    t = new Intent(Lepton.activity, ContentManagerQS.class);
                    Lepton.activity.startService(t);
                } else {
                    t = new Intent(VR_Activity.activity, ContentManagerQS.class);
                    VR_Activity.activity.startService(t);
                }
                break;

            case CONNECTION_MENU_MODE:
                menu = MENU.NONE;
                VR_Client.VR_MENU_MODE = false;
                if (position == 1) {
                    Lepton.BLUETOOTH_ENABLED = false;
                    new VR_Client(); // We need this!
                    VR_Client.connect();
                }
                if (position == 2) {
                    Lepton.BLUETOOTH_ENABLED = true;
                    init();
                }
                break;

            case DEVICE_MENU_MODE:
                connect(position);
                break;

            case RESCAN_MENU_MODE:
                menu = MENU.NONE;
                startScan();
                break;
        }
    }

    /**
     * In container mode positions from 100 upward select the app's own server UUIDs and index
     * matchedDevices after subtracting 100; e.g. 102 means element 2. setUUIDs must run before
     * reconnect because onServicesDiscovered looks the service up by Lepton.UUID.
     */
    public static void connect(int position) {
        if (Lepton.CONTAINERVR) {
        	if (position >= 100) {
        		setUUIDs("1234567890123456"); // Bluetooth our own app
        		position -= 100;
        	} else {
        		setUUIDs(Lepton.CDN_FOR_VRSERVER); // VRClient app
        	}
        }

        menu = MENU.NONE;
        matchedDevice = matchedDevices.elementAt(position);
        LAST_CONNECTED_DEVICE = matchedDevice.getName();
        reconnect();
    }

    public static void connectBonded(int position) {
        setUUIDs(Lepton.CDN_FOR_VRSERVER); // VRClient app - to connect to neighboring devices
        matchedDevice = bondedDevices.elementAt(position);
        LAST_CONNECTED_DEVICE = matchedDevice.getName();
        reconnect();
    }

    /**
     * Order: announce the VR display, request the scene with the response watchdog armed, then
     * report stable.
     */
    public static void requestSceneState() {
        if (!Lepton.CONTAINERVR) {
            sendToServer("lepton.fireEvent('vrDisplayOn(true,OculusQuest)')");
            sendToServer("lepton.requestSceneState", true, true); // Ask for the latest scene
            sendToServer("lepton.fireEvent('vrStable')");
        }
    }

    private static void startScan() {
        Log.w(TAG, "Bluetooth start scanning for " + Lepton.UUID + " LAST_CONNECTED_DEVICE=" + LAST_CONNECTED_DEVICE);
        if (!Lepton.CONTAINERVR) {
            String message = "Scanning for VR servers available over Bluetooth ";
            if (!LAST_CONNECTED_DEVICE.equals("")) {
                message = "Waiting for VR server (currently in AR mode) ";
            }
            if (!ALLOW_WIFI) {
                message += "(v. " + Version.VERSION + ")";
            }
            if (AUTO_RECONNECT && BLUETOOTH_CONNECTION_LOST) {
                message = "Bluetooth connection lost. " + message;
            }

            LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, message, "Arial", 20);
            Log.w(TAG, message);
        }
        matchedDevice = null;
        // Clearing matchedDevices invalidates positions from an earlier device menu.
        matchedDevices.clear();
        SCANNING_START_TIME = Lepton.getTime();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(ParcelUuid.fromString(Lepton.UUID));
        Vector<ScanFilter> filters = new Vector<ScanFilter>();
        filters.add(builder.build());
        if (Lepton.CONTAINERVR) { // In addition, we look for our own server
            ScanFilter.Builder builder2 = new ScanFilter.Builder();
            String ourOwnUUID = uuidFromBaseURL(0, "1234567890123456");
            Log.w(TAG, "Added " + ourOwnUUID + " to filter");
            builder2.setServiceUuid(ParcelUuid.fromString(ourOwnUUID));
            filters.add(builder2.build());
        }

        // stopScan must receive this same ScanResults instance to stop the scan.
        scanResults = new ScanResults(); // We re-create it on every scanning loop, not to run new scan over results of previous one
        scanner.startScan(filters, scanSettings, scanResults);
        SCANNING_START_TIME = Lepton.getTime();
    }

    public static void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanResults);
            scanner = null;
            Log.e(TAG, "Bluetooth scanning stopped");
        }
    }

    static class ScanResults extends ScanCallback {
        @Override
        public void onScanResult(int i, ScanResult result) {
            // With a remembered device name only results with that name are accepted; devices
            // without a name are always ignored.
            if (result != null && result.getDevice().getName() != null && ((LAST_CONNECTED_DEVICE.equals("") ||
                 LAST_CONNECTED_DEVICE.equals(result.getDevice().getName())))) { // If a device was connected before, we reconnect only to it
                Log.e(TAG, "***** Bluetooth Scan type=" + i + " result=" + result.getDevice().getName());
                if (!matchedDevices.contains(result.getDevice())) {
                    matchedDevices.add(result.getDevice());
                }
                // Checked only when a result arrives, so devices found during the first
                // SCANNING_TIMEOUT seconds are collected and the decision is made on the next
                // result after that. reconnect nulls scanner through stopScan, which ends further
                // decisions.
                if (Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT && scanner != null) {
                    if (matchedDevices.size() == 0) { // Show "No devices found" as dialog
                        if (!Lepton.CONTAINERVR) {
                            LeptonVRDialog.dismissVRDialog();
                            LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, "No VR servers are available over Bluetooth", "Arial", 32);
                            SHOW_RESCAN_MENU_ON_TIME = Lepton.getTime() + 3; // Show "Rescan" menu in three seconds from now
                        }
                    } else {
                        // A known device is connected to directly, without showing a menu.
                        if (!LAST_CONNECTED_DEVICE.equals("")) {
                            matchedDevice = matchedDevices.elementAt(0);
                            LAST_CONNECTED_DEVICE = matchedDevice.getName();
                            reconnect();
                        } else if (!Lepton.CONTAINERVR) { // Let the user pick one of the found servers
                            String[] list = new String[matchedDevices.size()];
                            for (int j = 0; j < matchedDevices.size(); j++) {
                                list[j] = "Connect to " + matchedDevices.elementAt(j).getName();
                            }
                            LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, list, "Arial", 32);
                            menu = MENU.DEVICE_MENU_MODE;
                        }
                    }
                }
            } else {
                Log.e(TAG, "***** Bluetooth Scan type=" + i + " result=" + result + " ignored");
            }
        }

        @Override
        public void onScanFailed(int i) {
            Log.e(TAG, "******** onScanFailed errorCode=" + i);
        }
    }

    public static void clearAll() {
        disconnect();
        writeQueue.clear();
        LeptonRenderer.unload3DModel();
    }

    /**
     * disconnect inside clearAll also forgets the last device, so the new scan accepts any server.
     */
    private static void search() {
        BLUETOOTH_CONNECTION_LOST = true;
        if (ALLOW_WIFI) {
            LeptonVRDialog.dismissVRDialog(); // Go to connection menu
        }
        clearAll();
        startScan();
        LeptonVRImage.currentDialogTheta = 0;
    }

    private static String uuidFromBaseURL(int offset) {
        return uuidFromBaseURL(offset, null);
    }

    /**
     * Derives a UUID string from the bytes of BASE_URL, or of a configured name when BASE_URL is
     * null. The offset is added to the fourth byte only, so offsets 0, 1 and 2 give service, write
     * and notify UUIDs that differ in one hex pair. Each byte is written with Integer.toHexString
     * and no padding, so printable ASCII gives two digits per byte. Example: "1234567890123456"
     * with offset 0 gives 31323334-3536-3738-3930-313233343536, and with offset 1 gives
     * 31323335-3536-3738-3930-313233343536.
     */
    private static String uuidFromBaseURL(int offset, String BASE_URL) {
        // We generate the UUID from the bytes of BASE_URL

        if (BASE_URL == null) {
            if (Lepton.LEPTONVR || Lepton.CONTAINERVR || ! ContentManagerQS.BASE_URL.contains("content-cdn.example")) {
                BASE_URL = Lepton.CDN_FOR_VRSERVER;
            } else {
                // Last component from BASE_URL
                int i = ContentManagerQS.BASE_URL.lastIndexOf("/");
                BASE_URL = ContentManagerQS.BASE_URL.substring(i + 1);
            }
        }

        byte[] temp = BASE_URL.getBytes();
        StringBuffer sb = new StringBuffer();

        sb.append(Integer.toHexString(temp[0]));
        sb.append(Integer.toHexString(temp[1]));
        sb.append(Integer.toHexString(temp[2]));
        sb.append(Integer.toHexString(temp[3] + offset));
        sb.append("-");
        // Names shorter than 16 characters use bytes 5 to 7, each prefixed with "00", and an
        // all-zero last group; they still need at least 8 bytes. The long form reads bytes 0 to
        // 15.
        if (BASE_URL.length() < 16) {
            sb.append("00");
            sb.append(Integer.toHexString(temp[5]));
            sb.append("-");
            sb.append("00");
            sb.append(Integer.toHexString(temp[6]));
            sb.append("-");
            sb.append("00");
            sb.append(Integer.toHexString(temp[7]));
            sb.append("-000000000000");
        } else {
            sb.append(Integer.toHexString(temp[4]));
            sb.append(Integer.toHexString(temp[5]));
            sb.append("-");
            sb.append(Integer.toHexString(temp[6]));
            sb.append(Integer.toHexString(temp[7]));
            sb.append("-");
            sb.append(Integer.toHexString(temp[8]));
            sb.append(Integer.toHexString(temp[9]));
            sb.append("-");
            sb.append(Integer.toHexString(temp[10]));
            sb.append(Integer.toHexString(temp[11]));
            sb.append(Integer.toHexString(temp[12]));
            sb.append(Integer.toHexString(temp[13]));
            sb.append(Integer.toHexString(temp[14]));
            sb.append(Integer.toHexString(temp[15]));
        }

        return sb.toString();

    }

    public static void sendToServer(String message) {
        sendToServer(message, true, false);
    }

    /**
     * transmit is passed on as the byte-level queue flag, which forces queueing; queue here only
     * arms the response watchdog.
     */
    public static synchronized void sendToServer(String message, boolean transmit, boolean queue) {
        Log.w(TAG, "Bluetooth sendToServer: " + message);
        byte[] outBuffer = message.getBytes();
        sendToServer(outBuffer, transmit);
        if (queue) {
            LAST_SENT_TIME = Lepton.getTime();
        }
    }

    public static synchronized void sendToServer(byte[] outBuffer, boolean queue) {
        // LAST_SENT_TIME is armed by sends with queue set and cleared by any notification, so this
        // fires when more than WRITE_TIMEOUT seconds passed without a reply. It is checked only
        // when the next send happens.
        if ((Lepton.getTime() - LAST_SENT_TIME) > WRITE_TIMEOUT && LAST_SENT_TIME > 0 && AUTO_RECONNECT) {
            Log.e(TAG, "***** Timeout on response!");
            LeptonVRImage.currentDialogTheta = 0; // Reset animation angle
            VR_SERVER_NOT_RESPONDING = true;
            if (LeptonVRDialog.dialog == null) {
                LeptonVRDialog.createVRDialog(1, 1, 1, 1, 0, 0, "VR server does not respond. Please ensure it is running and in 3D View", "Arial", 32);
            }
        }

        // Types 0 to 2 are motion: only the latest is kept in lastClientModelView and sent when
        // the queue is empty, so older frames are dropped rather than queued. outBuffer must be
        // non-empty, since byte 0 is read.
        if (outBuffer[0] <= 2) { // We do not queue 3D motion, only send it out
            lastClientModelView = outBuffer;
        } else {
            // Other packets are queued when forced or while no write awaits onCharacteristicWrite;
            // an unforced packet that arrives while a write is pending is dropped.
            if (queue || ! LAST_SENT_MSG ) { // Queue when forced or when no write is pending
                writeQueue.add(outBuffer);
                Log.w(TAG, "Bluetooth put " + describe(outBuffer) + " into writeQueue LAST_SENT_MSG=" + LAST_SENT_MSG + " length=" + writeQueue.size());
            }
        }
    }

    private static String describe(byte[] bytes) {
        if (bytes[0] <= 2) {
            return bytes.length + " bytes";
        } else {
            return new String(bytes);
        }
    }

    /**
     * Returns false with no connection. LAST_SENT_MSG stays true from an accepted write until
     * onCharacteristicWrite clears it.
     */
    public static synchronized boolean sendBytesToServer(byte[] outBuffer) {
        if (bluetoothGatt == null) {
            return false;
        }
        writeCharacteristic.setValue(outBuffer);
        boolean OK = bluetoothGatt.writeCharacteristic(writeCharacteristic);
        if (outBuffer[0] > 2) {
            Log.w(TAG, "Bluetooth sendToServer: " + describe(outBuffer) + " OK=" + OK);
        }
        if (OK) {
            LAST_SENT_MSG = true;
        }
        return OK;
    }

    private static void execBinaryEncoded(byte[] incoming, int length) {
        // Header: byte 0 is the type, bytes 1 and 2 a big-endian 1-based object index, byte 3 is
        // skipped; the floats after it are little-endian. Example: bytes 00 00 05 00 followed by
        // three floats set the position of objectsVector element 4.
        int objIndex = (((incoming[1] & 0xFF) << 8) | (incoming[2] & 0xFF));
        if (objIndex >= (Lepton.MODEL.objectsVector.size() + 1)) {
            Log.e(TAG, "Still ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objIndex);
            return; // We drop the message
        }
        objIndex--; // to zero-based index
        LeptonObject obj = Lepton.MODEL.objectsVector.get(objIndex);
        ByteBuffer bb = ByteBuffer.wrap(incoming);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer fb = bb.asFloatBuffer();
        fb.get(); // Skip first 4 header bytes
        if (obj != null) {
            switch (incoming[0]) {
                case 0: {
                    float x = fb.get();
                    float y = fb.get();
                    float z = fb.get();
                    Log.w(TAG, "Bluetooth got setPosition " + objIndex + " " + x + " " + y + " " + z);
                    LeptonObject.setPosition(obj.objID, x, y, z, objIndex);
                    break;
                }
                case 1: {
                    float x = fb.get();
                    float y = fb.get();
                    float z = fb.get();
                    Log.w(TAG, "Bluetooth got setOrientation " + objIndex + " " + x + " " + y + " " + z);
                    LeptonObject.setOrientation(obj.objID, x, y, z, objIndex);
                    break;
                }
                case 2: {
                    float x = fb.get();
                    float y = fb.get();
                    float z = fb.get();
                    Log.w(TAG, "Bluetooth got setScale " + objIndex + " " + x + " " + y + " " + z);
                    LeptonObject.setScale(obj.objID, x, y, z, objIndex);
                    break;
                }
                case 3: {
                    float alpha = fb.get();
                    Log.w(TAG, "Bluetooth got setAlpha " + objIndex + " " + alpha);
                    LeptonObject.setAlpha(obj.objID, alpha, objIndex);
                    break;
                }
            }
        } else {
            Log.e(TAG, "Object with index " + objIndex + " not found");
        }
    }

    private static int failureCount = 0;

    /**
     * A null name adds nothing but refreshes the progress text; a name already counted returns
     * without refreshing it.
     */
    private static void countAffectedObjects(String name) {
        if (name == null || ! affectedObjects.contains(name)) {
            if (name != null) {
                affectedObjects.add(name);
            }
        } else {
            return; // We do not try to update progress message
        }
        if (LeptonVRDialog.dialog != null) {
            Bitmap bitmap = LeptonVRDialog.createBitmap(0, 0, 0, 0, 1, 0, LeptonVRDialog.message + " " + (affectedObjects.size() + createdObjects) + " objects", "Arial", LeptonVRDialog.fontSize);
            LeptonVRDialog.dialog.setVRImageBitmap(bitmap);
        }
    }


    static class WriteThread implements Runnable {
        private long PERIOD = 30;

        public void run() {
            Log.w(TAG, "Bluetooth write thread started");
            while(true) {
                if (!Lepton.CONTAINERVR) {
                    // LAST_MESSAGE_TIME of 0 means no update in progress. The renderer stays
                    // paused while scene messages arrive less than 0.2 s apart and resumes 0.2 s
                    // after the last one, closing an "Updating" or "Loading" dialog.
                    if (LAST_MESSAGE_TIME > 0) {
                        if ((Lepton.getTime() - LAST_MESSAGE_TIME) > 0.2) {
                            LeptonRenderer.resume();
                            LAST_MESSAGE_TIME = 0;
                            if (LeptonVRDialog.getMessage().startsWith("Updating") || LeptonVRDialog.getMessage().startsWith("Loading")) {
                                LeptonVRDialog.dismissVRDialog();
                            }
                            FIRST_UPDATE = false;
                        } else {
                            LeptonRenderer.pause(1e7);
                            if (LeptonRenderer.VERSION_MISMATCH_ERROR) {
                                String texts = Lepton.LEPTONVR ? "App version mismatch. Please load the same app from Projects on both LeptonVR and LeptonQA" :
                                        "App version mismatch. Please connect both devices to WiFi and restart";
                                LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, texts, "Arial", 32);
                            } else {
                                // Show one of messages
                                String text = FIRST_UPDATE ? "Loading 3D scene ..." : "Updating 3D scene ...";
                                // Counters restart only when a new progress dialog is created, so
                                // one dialog counts a whole burst of updates.
                                if (LeptonVRDialog.dialog == null) {
                                    LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, text, "Arial", 32);
                                    affectedObjects.clear();
                                    createdObjects = 0;
                                }
                            }
                        }
                    }

                    // Covers scans that return no result at all; the scan callback checks the
                    // timeout only when a result arrives.
                    if (scanner != null && matchedDevices.size() == 0 && Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT) {
                        stopScan();
                        LeptonVRDialog.dismissVRDialog();
                        LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, "No VR servers are available over Bluetooth", "Arial", 32);
                        SHOW_RESCAN_MENU_ON_TIME = Lepton.getTime() + 3; // Show "Rescan" menu in three seconds from now
                    }

                    // Double.MAX_VALUE means no rescan menu is pending.
                    if (Lepton.getTime() > SHOW_RESCAN_MENU_ON_TIME) {
                        Bluetooth.rescanMenu();
                        SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
                    }
                }

                if (writeQueue.size() > 0) {
                    // The head of the queue is removed only after the write is accepted, so a
                    // failing packet is retried every PERIOD and later packets keep their order
                    // behind it.
                    boolean sentOK = sendBytesToServer(writeQueue.firstElement());
                    if (sentOK) {
                        writeQueue.removeElementAt(0);
                        failureCount = 0;
                    } else {
                        failureCount++;
                        // With PERIOD 30 ms and WRITE_TIMEOUT 2 s the limit is 1000 * 2.0 / 30 ≈
                        // 66.7, so 67 straight failures (about 2 s) show the dialog and 134 (about
                        // 4 s) start a new search.
                        if ((! Lepton.CONTAINERVR && AUTO_RECONNECT && failureCount > 1000 * WRITE_TIMEOUT / PERIOD)) {
                            if (LeptonVRDialog.dialog == null) {
                                Log.e(TAG, "***** Timeout on send!");
                                LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, "Bluetooth connection lost", "Arial", 32);
                            }
                            if (LeptonVRDialog.dialog != null) {
                                if (Lepton.MODEL != null && (failureCount > 2 * 1000 * WRITE_TIMEOUT / PERIOD)) {
                                    // Disconnect device and scan again
                                    Bluetooth.search();
                                }
                            }
                        } else {
                            Log.e(TAG, "***** failure count=" + failureCount);
                        }
                    }
                } else {
                    // The latest motion frame goes out only when nothing is queued, and it is
                    // cleared whether or not the write was accepted.
                    if (lastClientModelView != null) {
                        sendBytesToServer(lastClientModelView);
                        lastClientModelView = null;
                    }
                }
                try {
                    Thread.sleep(PERIOD);
                } catch (Exception e) {
                }
            }
        }
    }

    private static void reconnect() {
        if (bluetoothCallback == null) {
            bluetoothCallback = new Callback();
        }
        // autoConnect is false, so this is a direct connection attempt; scanning stops once
        // connecting has started.
        bluetoothGatt = matchedDevice.connectGatt(Lepton.activity, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE);
        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        bluetoothGatt.requestMtu(64);
        stopScan();
        if (!Lepton.CONTAINERVR) {
            LeptonVRDialog.dismissVRDialog();
        }
    }

    public static void disconnect() {
        // Clearing the name makes the next scan accept any device instead of waiting for this one.
        LAST_CONNECTED_DEVICE = ""; // No more autoconnect
        if (bluetoothGatt == null) {
            return;
        }
        Log.e(TAG, "***** Bluetooth disconnected!");
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public static void test() {
        Log.w(TAG, "Bluetooth try to discover services");
        bluetoothGatt.discoverServices();
    }

    static class Callback extends BluetoothGattCallback {
        private int offset = 0;
        /**
         * All notifications of one message are collected here, so a message can be at most 64000
         * bytes; offset returns to 0 after each handled message.
         */
        private byte[] buffer = new byte[64000]; // Receive buffer for incoming notifications
        private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 3, 63997);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w(TAG, "Bluetooth GATT connection changed status=" + status + " newState=" + newState);
            // On a failed status the remembered name is cleared and the same matchedDevice is
            // connected again directly, without a new scan.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Service discovery runs 100 ms after the connection, on the UI
                            // thread, which is blocked for that time.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            Log.w(TAG, "Bluetooth try to discover services after " + 100L + " ms timeout ");
                            bluetoothGatt.discoverServices();
                        }
                    });
                } else {
                    gatt.close();
                }
            } else {
                LAST_CONNECTED_DEVICE = "";
                gatt.close();
                Log.e(TAG, "Bluetooth Try to re-connect");
                reconnect();
            }
        }

        // Characteristic
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clears the pending-write flag so sendToServer accepts unforced packets again.
            LAST_SENT_MSG = false;
            // Actual write is done by Write Thread
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "Bluetooth onCharacteristicRead status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Bluetooth onCharacteristicRead SUCCESS");
            } else {
                Log.w(TAG, "Bluetooth onCharacteristicRead NO SUCCESS");
            }
            byte[] value = characteristic.getValue();
            Log.w(TAG, "Bluetooth onCharacteristicRead value.length=" + value.length);
            String received = new String(value);
            Log.w(TAG, "Bluetooth Received: " + received);
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w(TAG, "Bluetooth onServicesDiscovered status=" + status);

            // The first characteristic of the service becomes the write characteristic; every
            // later one is treated as a notify characteristic and subscribed, the last one
            // winning. This depends on the order getCharacteristics returns.
            BluetoothGattService service = gatt.getService(java.util.UUID.fromString(Lepton.UUID));

            // In container mode the app's own UUIDs are tried when the configured service is
            // absent; this also changes Lepton.UUID for later scans.
            if (service == null && Lepton.CONTAINERVR) { // Try our own!
                setUUIDs("1234567890123456");
                service = gatt.getService(java.util.UUID.fromString(Lepton.UUID));
            }
            Log.w(TAG, "Bluetooth onServicesDiscovered service.getUuid()=" + service.getUuid());
            List<BluetoothGattCharacteristic> list = service.getCharacteristics();
            Log.w(TAG, "Bluetooth list.size()=" + list.size());

            int index = 0;
            for (BluetoothGattCharacteristic chara : list) {
                Log.w(TAG, "Bluetooth                   chara='" + chara.getUuid() + "'");
                if (index == 0) {  // 3D commands
                    writeCharacteristic = chara;
                    Log.w(TAG, "Bluetooth writeCharacteristic UUID=" + writeCharacteristic.getUuid());
                    index++;
                } else {
                    // Obtain notify characteristic
                    notifyCharacteristic = chara;
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(CCC_DESCRIPTOR_UUID));
                    if (descriptor == null) {
                        Log.e(TAG, "No CCC descriptor");
                    } else {
                        Log.w(TAG, "CCC descriptor exists " + descriptor.toString());
                    }
                    Log.w(TAG, "Bluetooth notifyCharacteristic UUID=" + notifyCharacteristic.getUuid());
                    int props = notifyCharacteristic.getProperties();
                    int perms = notifyCharacteristic.getPermissions();
                    Log.w(TAG, "Bluetooth notifications properties=" + props + " permissions=" + perms);

                    // Enable notification
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    Log.w(TAG, "Bluetooth notifications are set");
                    SUBSCRIBED = true;
                    BLUETOOTH_CONNECTION_LOST = false;
                    // setCharacteristicNotification only enables local delivery; writing the CCC
                    // descriptor is what asks the server to send notifications.
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!bluetoothGatt.writeDescriptor(descriptor)) {
                            Log.e(TAG, String.format("ERROR: writeDescriptor failed"));
                        } else {
                            Log.w(TAG, String.format("writeDescriptor suceeded"));
                        }
                    }
                }
            }

        }

        /**
         * Any notification counts as a reply and clears the response watchdog armed in
         * sendToServer.
         */
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // When cmd receive a reply, we stop watchdog
            LAST_SENT_TIME = 0;

            if (VR_SERVER_NOT_RESPONDING) {
                LeptonVRDialog.dismissVRDialog();
                VR_SERVER_NOT_RESPONDING = false;
            }

            packetsCount++;
            byte[] value = characteristic.getValue();
            int length = value.length;
            Log.w(TAG, "Bluetooth ***************************************** onCharacteristicChanged " + length + " offset=" + offset);
            if (length > 0) {
                System.arraycopy(characteristic.getValue(), 0, buffer, offset, length);
                offset += length;
            }
            // A notification shorter than 20 bytes ends a message; longer ones are only
            // accumulated in buffer at offset. Example: a 45-byte text arrives as 20 + 20 + 5 and
            // is handled on the third notification with offset 45, counted as 3 packets. A message
            // whose length is an exact multiple of 20 is handled only once a shorter, possibly
            // empty, notification follows.
            if (length < 20) {
                String text;

                // A first byte of 0 to 4 marks a binary transform packet, handled from the last
                // notification alone using its length; e.g. a position packet is 16 bytes (4
                // header bytes plus 3 floats). Java bytes are signed, so text starting with a byte
                // of 0x80 or more also lands here.
                if (buffer[0] <= 4) {
                    LAST_MESSAGE_TIME = Lepton.getTime();

                    // Binary-encoded object transform
                    int objIndex = (((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF));
                    // An index equal to the size is still accepted because the wire index is
                    // 1-based. Packets for objects not created yet are kept under "index type", so
                    // a later packet with the same key replaces the earlier one and only the last
                    // transform of each type is kept.
                    if (objIndex >= (Lepton.MODEL.objectsVector.size() + 1)) {
                        Log.e(TAG, "ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objIndex);
                        byte[] packetData = new byte[length];
                        System.arraycopy(buffer, 0, packetData, 0, length);
                        String key = objIndex + " " + buffer[0];
                        if (postponedPackets == null) {
                            postponedPackets = new Hashtable<String, byte[]>(128);
                        }
                        postponedPackets.put(key, packetData);
                        Log.w(TAG, "****************************************");
                        Log.w(TAG, "******* Packet " + key + " postponed *******");
                        Log.w(TAG, "****************************************");

                        offset = 0;
                        return; // Executed later, once the object exists
                    }
                    execBinaryEncoded(buffer, length);
                    offset = 0;
                } else {

                    Log.w(TAG, "Header: " + buffer[0] + " " + buffer[1] + " " + buffer[2]);

                    // GZIP magic bytes 0x1f 0x8b followed by method 8 (deflate). The data is
                    // inflated into a 100000-byte scratch array and copied back over buffer, so
                    // the inflated text must fit both arrays. If inflating throws before offset is
                    // reassigned, the compressed bytes fall through and are read as text.
                    if (buffer[0] == 31 && buffer[1] == -117 && buffer[2] == 8) { // "GZIP" header
                        Log.w(TAG, "GZIPped data received. UNZIP ");
                        try {
                            GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(buffer, 0, offset));
                            byte[] buffer3 = new byte[100000];
                            int ch = 0;
                            int len = 0;
                            while (ch != -1) {
                                ch = inputStream.read();
                                if (ch != -1) {
                                    buffer3[len] = (byte)ch;
                                    len++;
                                }
                            }
                            offset = len; // Results
                            System.arraycopy(buffer3, 0, buffer, 0, len); // Copy from temp. container to the original buffer
                            Log.w(TAG, "Unzipped " + offset + " bytes");
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }


                    text = new String(buffer, 0, offset);
                    int packets = offset / 20 ;
                    if (offset % 20 != 0) {
                        packets += 1;
                    }

                    if (packetsCount == 1) {
                        Log.w(TAG, "Bluetooth ********* Transmission started");
                        startTime = Lepton.getTime();
                    }

                    Log.w(TAG, "Bluetooth got: " + text + " " + packets + " packets total=" + packetsCount);

                    // Check whether we have shrink notation
                    int ind3 = text.indexOf(" ");
                    // Shrink notation: the second space-separated token names the object. A "*"
                    // there is replaced with the name remembered from an earlier message; any
                    // other token becomes the new remembered name. Example: "#P cube 0 0 0"
                    // remembers cube, then "#P * 1 2 3" becomes "setPosition cube 1 2 3". Every
                    // "*" in the text is replaced, not only the token.
                    if (ind3 != -1) {
                        int ind4 = text.substring(ind3 + 1).indexOf(" ");
                        if (ind4 != -1) {
                            String tempName = text.substring(ind3 + 1).substring(0, ind4);
                            if (tempName.equals("*")) {
                                text = text.replace("*", shrinkObjectName);
                            } else {
                                shrinkObjectName = tempName;
                            }
                        }
                    }

                    // Prefixes are expanded after the shrink step, so the name token is found in
                    // the compact form.
                    if (text.startsWith("#A")) {
                        text = "setAlpha" + text.substring(2);
                    } else if (text.startsWith("#P")) {
                        text = "setPosition" + text.substring(2);
                    } else if (text.startsWith("#O")) {
                        text = "setOrientation" + text.substring(2);
                    } else if (text.startsWith("#S")) {
                        text = "setScale" + text.substring(2);
                    } else if (text.startsWith("#C")) {
                        text = "copyObject" + text.substring(2);
                    } else if (text.startsWith("#R")) {
                        text = "setproperty" + text.substring(2);
                    } else if (text.startsWith("setVRCameraPosition")) {
                        Log.w(TAG, "Bluetooth ********* Transmission ended. " + packetsCount + " packets. Time=" + (Lepton.getTime() - startTime));
                    }

                    offset = 0; // Restart receiving

                    // In container mode text is only forwarded, never executed locally, and the
                    // method returns before the handshake handling below.
                    if (Lepton.CONTAINERVR) { // Forward commands as WebSocket packets to the already listening WebXR client
                        if (text.equals("login")) {
                            sendToServer("Use JSON-based protocol",true, true);
                            if (Bluetooth.CONNECTION_REQUEST_FROM != null) {
                                Bluetooth.CONNECTION_REQUEST_FROM.send("true"); // We got positive answer to WebXR app connection request
                                Bluetooth.CONNECTION_REQUEST_FROM = null;
                            }
                        } else if (text.equals("reload")) {
                            sendToServer("lepton.requestLab", true, true);
                        } else if (Lepton.currentWebSocket != null) { // We send messages over already opened WebSocket connection
                            Log.w(TAG, "Send to WebXR client:" + text);
                            Lepton.currentWebSocket.send(text);
                        }
                        return;
                    }

                    if (text.equals("login")) {
                        // Only a login before any model exists requests the model. Resetting
                        // packetsCount makes the next packet count as 1, which restarts the
                        // transfer timer.
                        if (Lepton.MODEL == null) {
                            // This is initial handshake: server to client
                            sendToServer("lepton.requestModel MD5 shrink", true, true);

                            packetsCount = 0;
                        }
                    } else if (text.equals("hard-restart")) {
                        if (! Lepton.CONTAINERVR) { // Do not modify our own app!
                            OculusQuestJNI.hardRestart(false);
                        }
                        return;
                    } else {
                        // Camera updates do not refresh LAST_MESSAGE_TIME, so a steady camera
                        // stream does not keep the write thread pausing the renderer.
                        if (!text.startsWith("setVRCamera")) {
                            LAST_MESSAGE_TIME = Lepton.getTime();
                        }
                        UI.thisJSInterface.exec(text, false);

                        if (text.startsWith("boxObject") || text.startsWith("hotspot")) {
                            createdObjects++;
                            countAffectedObjects(null);
                        } else if (text.startsWith("copyObject")) {
                            createdObjects++;
                            countAffectedObjects(null);
                            // Execute packets that were postponed until this object existed
                            if (postponedPackets != null) {
                                // Replays postponed types 0 to 3 for the object just copied; a
                                // packet is replayed only when Lepton.MODEL.objectCount equals the
                                // 1-based index it was postponed under.
                                for (int i = 0; i <= 3; i++) {
                                    String key = Lepton.MODEL.objectCount + " " + i;
                                    byte[] data = postponedPackets.get(key);
                                    if (data != null) {
                                        execBinaryEncoded(data, data.length);
                                        postponedPackets.remove(key);
                                        Log.w(TAG, "****************************************");
                                        Log.w(TAG, "******* Packet " + key + " executed  *******");
                                        Log.w(TAG, "****************************************");
                                    }
                                }
                            }
                        } else {
                            countAffectedObjects(shrinkObjectName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the head pose as a motion packet (header 1 or 2), which is never queued and replaces
     * any unsent frame.
     */
    public static void sendClientModelView(float[] modelView) {
        if (QUATERNIONS) {
            if (frameBuffer == null) {
                frameBuffer = ByteBuffer.allocate(29);
            }
            ((Buffer) frameBuffer).clear();
            frameBuffer.put((byte) 2); // Packet header; quaternion
            // Quaternion from the rotation part of a column-major 4x4 matrix with its diagonal at
            // 0, 5 and 10; needs 1 + trace > 0, otherwise w is zero or NaN. Example: the identity
            // gives w = 1 and x = y = z = 0. Packet: 1 header byte + 7 floats = 29 bytes.
            float w = (float) Math.sqrt(modelView[0] + 1.0f + modelView[5] + modelView[10]) / 2.0f;
            float w4 = (4.0f * w);
            float x = (modelView[6] - modelView[9]) / w4;
            float y = (modelView[8] - modelView[2]) / w4;
            float z = (modelView[1] - modelView[4]) / w4;
            frameBuffer.putFloat(w);
            frameBuffer.putFloat(x);
            frameBuffer.putFloat(y);
            frameBuffer.putFloat(z);
            frameBuffer.putFloat(modelView[12]);
            frameBuffer.putFloat(modelView[13]);
            frameBuffer.putFloat(modelView[14]);
        } else if (INTERPOLATE_FP) {
            if (frameBuffer == null) {
                // 1 header byte + 12 floats = 49 bytes in a 50-byte buffer; array() sends all 50,
                // and the last byte is never written, so it stays zero. ByteBuffer defaults to
                // big-endian, unlike the little-endian parsing of incoming packets.
                frameBuffer = ByteBuffer.allocate(50);
            }
            ((Buffer) frameBuffer).clear();
            frameBuffer.put((byte) 1); // Packet header; 4x4 matrix
            frameBuffer.putFloat(modelView[0]);
            frameBuffer.putFloat(modelView[4]);
            frameBuffer.putFloat(modelView[8]);
            frameBuffer.putFloat(modelView[12]);
            frameBuffer.putFloat(modelView[1]);
            frameBuffer.putFloat(modelView[5]);
            frameBuffer.putFloat(modelView[9]);
            frameBuffer.putFloat(modelView[13]);
            frameBuffer.putFloat(modelView[2]);
            frameBuffer.putFloat(modelView[6]);
            frameBuffer.putFloat(modelView[10]);
            frameBuffer.putFloat(modelView[14]);
        }
        // frameBuffer is reused, so the array handed over is overwritten by the next frame; the
        // write thread sends whatever the latest frame wrote.
        sendToServer(frameBuffer.array(), false);
    }


    private static ByteBuffer frameBuffer = null;

}
