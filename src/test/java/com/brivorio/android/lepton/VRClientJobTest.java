package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** The VR client's Bluetooth LE link to a 3D server, through Robolectric's Bluetooth shadows; the test plays
 *  the server's side of the link. (The WiFi link's UDP discovery is in VRDiscoveryJobTest.) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class VRClientJobTest
{
    // One thread for every frame, so the looper the renderer gives the thread drawing its frames
    // is always the same one.
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic toClient;

    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void runsWhatTheServerSends() throws Exception
    {
        // a VR client app's settings; Bluetooth is on
        Lepton.VR_CLIENT = true;
        Lepton.CDN_FOR_VRSERVER = "waters-5868009";
        Bluetooth.ALLOW_WIFI = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);

        // the Quest controller's A+B restart (the client's only way into Bluetooth): the scan finds the server,
        // listed after 3 s of scanning; the user picks it (the controller's click on the menu's item 0 calls
        // handleMenuItem); it connects and offers the service named after the CDN
        OculusQuestJNI.hardRestart(false);
        glFrames(2);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice server = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(server).setName("VR server");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(server, null, -50, 0));
        // A real sleep, not the looper's clock. The same result is reported again past the 3 s,
        // and the menu is checked only after that second one.
        Thread.sleep(3100);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(server, null, -50, 0));
        assertEquals(Bluetooth.MENU.DEVICE_MENU_MODE, Bluetooth.menu);
        Bluetooth.handleMenuItem(0);
        // handleMenuItem(0) connected to the picked device, and the shadow recorded that as the
        // device's only connection so far.
        gatt = shadowOf(server).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Lepton.UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only the service UUID must match Lepton.UUID. The characteristics get random UUIDs on
        // every run, so the client tells them apart by their properties: write-without-response to
        // the server, notify from it.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        toClient = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The client turns notifications on by writing this standard configuration descriptor;
        // without it the notify characteristic has nowhere to be enabled.
        toClient.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(toClient);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection callback and the service discovery it sets off run on the main looper,
        // which the idle runs before the server's first message.
        shadowOf(gatt).notifyConnection(server.getAddress());
        shadowOf(Looper.getMainLooper()).idle();

        // the server's "login": the client asks for the model; the model comes (checked by its lepton.xml MD5)
        send("login".getBytes());
        // The whole written value must match. A prefix match would also pass on a request cut
        // short.
        glFramesUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null
                && new String(shadowOf(gatt).getLatestWrittenBytes()).equals("lepton.requestModel MD5 shrink"));
        File xml = new File(ContentManagerQS.APP_DIR, "demo/lepton.xml");
        // The reply carries the MD5 of the client's own lepton.xml, in digestString's form, so the
        // client finds its copy matches.
        send(("load demo " + ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(xml.toPath())))).getBytes());
        glFramesUntil(() -> Lepton.MODEL != null);

        // a text packet in the short notation, and a binary one for the box (index from 1); a binary one for an
        // object that doesn't exist yet waits for the copy that makes it
        LeptonObject box = Lepton.MODEL.objects.get("box");
        send("#P box 10 20 30".getBytes());
        // Checked with no frame in between: a text packet takes effect as soon as it is notified.
        assertEquals(20, box.y, 0);
        // Binary packets number objects from 1, so the box at position 0 in objectsVector is index
        // 1.
        int index = Lepton.MODEL.objectsVector.indexOf(box) + 1;
        send(position(index, 40, 50, 60));
        assertEquals(50, box.y, 0);
        // One past the last object: the one the copy below appends. The position is held until
        // box2 exists, then applied (y 80).
        send(position(Lepton.MODEL.objectsVector.size() + 1, 70, 80, 90));
        send("#C box box2".getBytes());
        assertEquals(80, Lepton.MODEL.objects.get("box2").y, 0);

        // the page's echo round trip
        WatersHost.exec("send");
        glFrames(1);
        assertTrue(WatersHost.paged("var msg = 'echo '+performance.now(); lepton.exec(msg)"));
        WatersHost.exec("echo 12.5");
        glFrames(1);
        assertTrue(ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.equals("Echo reply received")));
    }

    /** A message from the server, notified in packets of 20 bytes; the last one is shorter. */
    private void send(byte[] message)
    {
        // `<=` so that a message whose length is a multiple of 20 still ends with a shorter
        // (empty) packet. For example, 40 bytes go out as 20, 20 and 0. "login" goes out as one
        // packet of 5, and position() as one of 16.
        for (int i = 0; i <= message.length; i += 20)
        {
            byte[] packet = Arrays.copyOfRange(message, i, Math.min(i + 20, message.length));
            toClient.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, toClient, packet);
        }
    }

    /** A binary setPosition packet: type 0, the object's index, x, y, z little-endian. */
    private static byte[] position(int index, float x, float y, float z)
    {
        // Bytes: 0 is the type (0), 1 and 2 are the index high byte first whatever the buffer's
        // order, 3 is 0, and 4, 8 and 12 hold the floats. That is 16 bytes, one packet. Index 3
        // gives 00 00 03 00. Only the low 16 bits of the index are sent.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) (index >> 8))
                .put((byte) index).put((byte) 0).putFloat(x).putFloat(y).putFloat(z).array();
    }

    /** Frames on the GL thread until the condition holds; fails after two minutes. */
    private static void glFramesUntil(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean())
        {
            // Checked before each frame, so a condition that already holds never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            glFrames(1);
            Thread.sleep(10);
        }
    }

    /** Frames drawn on a GL thread of their own (the renderer gives it a looper once Bluetooth is on). */
    private static void glFrames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            // get() waits for the frame to finish and rethrows what it threw. The idle then runs
            // what the frame posted to the main looper.
            glThread.submit(() -> Lepton.renderer.onDrawFrame(WatersHost.gl)).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
