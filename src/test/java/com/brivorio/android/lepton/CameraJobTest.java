package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera set by the page's commands, and tracked back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class CameraJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    private static void run(String command)
    {
        WatersHost.exec(command);
        // Four frames per command give it time to reach the camera and the tracking event.
        WatersHost.frames(4);
    }

    /** A one-finger drag from (100,100) by the given fractions of the screen. */
    private static void drag(float dx, float dy)
    {
        // Touch coordinates are framebuffer pixels divided by scaledDensity: at 1080 px and
        // density 2, w is 540, so dx 0.1 moves to x 154.
        float w = LeptonRenderer.framebufferWidth / Lepton.scaledDensity;
        float h = LeptonRenderer.framebufferHeight / Lepton.scaledDensity;
        run("touchstart 100 100");
        run("touchmove " + (100 + w * dx) + " " + (100 + h * dy));
        run("touchend");
    }

    /** The values of the last trackCamera(theta,phi,cx,cy,x,y,z,dist,fov) event. */
    private static float[] tracked()
    {
        // Searches backwards for the newest trackCamera call. The loop has no end condition, so
        // with no such script get(-1) throws.
        for (int i = WatersHost.scripts.size() - 1; ; i--)
        {
            String script = WatersHost.scripts.get(i);
            int at = script.indexOf("trackCamera(");
            if (at < 0) continue;
            // 12 is the length of "trackCamera("; the values run up to the first ')' after it.
            String[] values = script.substring(at + 12, script.indexOf(')', at)).split(",");
            float[] v = new float[values.length];
            for (int j = 0; j < v.length; j++) v[j] = Float.parseFloat(values[j]);
            return v;
        }
    }

    @Test
    public void commandsMoveTheCameraAndTrackingReportsIt() throws Exception
    {
        WatersHost.start();
        WatersHost.exec("load demo");
        WatersHost.waitFor(() -> WatersHost.paged("renderingStarted"), 120000);
        LeptonView camera = LeptonView.CAMERA;

        // dist 900, theta 45, phi 30, the rest kept; tracking reports the camera once it is there
        run("trackcamera on");
        WatersHost.exec("setCamera undefined undefined undefined 900 45 30");
        run("snapCamera");
        float[] v = tracked();
        // Indices follow theta,phi,cx,cy,x,y,z,dist,fov: 0 is theta, 1 is phi and 7 is dist.
        assertEquals(45, v[0], 0);
        assertEquals(30, v[1], 0);
        assertEquals(900, v[7], 0);

        // mode 0 orbits the pivot (0,50,0) at the distance; mode 1 puts the eye on it
        float[] pivot = new float[4];
        Matrix.multiplyMV(pivot, 0, Lepton.MODELVIEW_MATRIX, 0, new float[] {0, 50, 0, 1}, 0);
        // The pivot lies straight ahead on -z at the distance of 900; in mode 1 it is at the eye.
        assertArrayEquals(new float[] {0, 0, -900, 1}, pivot, 1e-2f);
        run("setCameraMode 1");
        Matrix.multiplyMV(pivot, 0, Lepton.MODELVIEW_MATRIX, 0, new float[] {0, 50, 0, 1}, 0);
        assertArrayEquals(new float[] {0, 0, 0, 1}, pivot, 1e-2f);
        run("setCameraMode 0");

        // touch sensitivity halved, phi off, theta kept in 0..90: a drag over a tenth of the screen turns
        // 9 degrees; one over half of it would pass 90 and is refused until the range is removed
        run("setScaleTheta 0.5");
        run("setScalePhi 0");
        run("setRangeTheta 0 90");
        drag(0.1f, 0.1f);
        // 45 + 9 = 54. Half of the full rate of 180 degrees per screen width, over a tenth of it.
        // A half-width drag would add 45, reaching 99, past 90.
        assertEquals(54, camera.desiredTheta, 1e-3);
        assertEquals(30, camera.desiredPhi, 1e-3);
        drag(0.5f, 0);
        assertEquals(54, camera.desiredTheta, 1e-3);
        run("setRangeTheta -180 180");
        drag(0.5f, 0);
        assertEquals(99, camera.desiredTheta, 1e-3);

        // phi limited to 0..10 pulls the camera down to 10; a range past 89.9 degrees is refused
        run("setRangePhi -100 10");
        // -100 is past 89.9, so the range is refused; the message prints the bounds as floats.
        assertTrue(WatersHost.paged("console.error('Invalid Phi range -100.0..10.0')"));
        run("setRangePhi 0 10");
        run("snapCamera");
        assertEquals(10, tracked()[1], 0);

        // the view box puts the view into the page's upper left quarter: half the scale; the near plane in mm
        float[] projection = Lepton.PROJECTION_MATRIX.clone();
        run("setViewBox 0 0 0.5 0.5 undefined");
        // Elements 0 and 5 are the x and y scale of the projection matrix.
        assertEquals(projection[0] / 2, Lepton.PROJECTION_MATRIX[0], 1e-5);
        assertEquals(projection[5] / 2, Lepton.PROJECTION_MATRIX[5], 1e-5);
        run("setCameraNearPlane 50");
        assertEquals(50, LeptonRenderer.FOG_ZNEAR, 0);

        // fewer arguments: the field of view alone
        run("setCamera 20");
        assertEquals(20, camera.desiredFOV, 0);
    }
}
