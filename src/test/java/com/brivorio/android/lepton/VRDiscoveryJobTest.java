package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The VR client's WiFi link. In VR, the connection menu's "Connect over WiFi" makes VR_Client send its
 *  discovery echo; the stand-in VR server answers from a network namespace of its own (a machine of its own: both
 *  ends use port 27471), the client lists it in its VR menu, and the server picked is passed to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class}, qualifiers = "w1280dp-h800dp")
public class VRDiscoveryJobTest
{
    // One thread for every frame, for the same looper reason as the client test.
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private Process server;

    @Before
    public void startServer() throws Exception
    {
        ip("netns", "del", "leptonvr"); // left by a run that died
        ip("netns", "add", "leptonvr");
        ip("link", "add", "leptonvr0", "type", "veth", "peer", "name", "leptonvr1", "netns", "leptonvr");
        ip("addr", "add", "10.231.0.1/24", "dev", "leptonvr0");
        ip("link", "set", "leptonvr0", "up");
        ip("-n", "leptonvr", "addr", "add", "10.231.0.2/24", "dev", "leptonvr1");
        ip("-n", "leptonvr", "link", "set", "leptonvr1", "up");
        // The server runs inside the namespace on this JVM's java and class path.
        server = new ProcessBuilder("ip", "netns", "exec", "leptonvr", System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "lepton.vrserver.VRServer", "120")
                .redirectErrorStream(true).start();
        // Blocks until the server's first line of output, stderr included, so the client's echo is
        // not sent before the server has started.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        VR_Client.SERVER_ADDRESS = "10.231.0.2";
    }

    @After
    public void stop() throws Exception
    {
        WatersHost.stop();
        // Null when startServer failed before starting the process; JUnit still runs @After then.
        if (server != null)
            server.destroy();
        ip("netns", "del", "leptonvr");
    }

    @Test
    public void findsTheServerAndConnects() throws Exception
    {
        // a VR client app's settings, in VR (as VR mode swaps into it)
        Lepton.VR_CLIENT = true;
        Lepton.CDN_FOR_VRSERVER = "waters-5868009";
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        // Cleared so that the renderingStarted looked for below can only come from VR_Activity's
        // page.
        WatersHost.scripts.clear();
        WatersHost.exec("activateVR true");
        WatersHost.frames(2);
        Intent intent = shadowOf(WatersHost.controller.get()).getNextStartedActivity();
        // Waters is paused before VR_Activity starts and stopped after it is up, the order Android
        // follows when one activity starts another.
        WatersHost.controller.pause();
        Robolectric.buildActivity(VR_Activity.class, intent).setup();
        WatersHost.controller.stop();
        vrWaitFor(() -> WatersHost.paged("renderingStarted"));

        // the controller's A+B restart: the next frame shows the connection menu; its item 0 is only a message
        OculusQuestJNI.hardRestart(false);
        vrWaitFor(() -> Bluetooth.menu == Bluetooth.MENU.CONNECTION_MENU_MODE);
        Bluetooth.handleMenuItem(0);
        assertEquals(Bluetooth.MENU.CONNECTION_MENU_MODE, Bluetooth.menu);

        // "Connect over WiFi": the server answers the echo and is listed in the VR menu
        Bluetooth.handleMenuItem(1);
        // One entry per answering server: its address, then what it answered after the colon.
        assertEquals(List.of("10.231.0.2:127.0.0.1//cdn/qs/redis/waters-5868009/"), VR_Client.VRServerIPAddress);
        assertTrue(VR_Client.VR_MENU_MODE);
        // Matched by prefix only; the log line goes on after this text.
        assertTrue(logged("0: Item:Connect to 10.231.0.2:127.0.0.1 "));

        // the menu's item 0 picked: the page connects to the server's path; the client waits until the server's
        // model comes (through the page)
        VR_Client.connectionSelected("0");
        // Runs the page's connect script, which connectionSelected posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WatersHost.paged("connect('//cdn/qs/redis/waters-5868009/');"));
        vrWaitFor(() -> logged("Wating for VR server's response"));
        // The page loading the model stands for the server's model arriving through the page.
        WatersHost.exec("load demo");
        vrWaitFor(() -> Lepton.MODEL != null);
    }

    private static boolean logged(String text)
    {
        return ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    /** Stereo frames on a GL thread of its own (the renderer gives it a looper while Bluetooth is on) until the
     *  condition holds; fails after two minutes. */
    private static void vrWaitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            glThread.submit(() -> VR_Activity.vr.getGvrView().drawFrame()).get();
            // 16 ms of looper clock per frame, one controller tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void ip(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        // The exit code is not checked. The first delete in startServer fails when no namespace
        // was left, and the run goes on.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
