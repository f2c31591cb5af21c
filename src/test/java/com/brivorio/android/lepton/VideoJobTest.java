/*
 * Checks the engine's video texture commands end to end through the host harness: every
 * MediaPlayer Robolectric creates is recorded, the demo model is loaded, and a clip is played on
 * the box material, paused, given a volume, run to its end and replaced, before a command names an
 * unknown material. Frames are drawn after each exec before the page's scripts or the player's
 * state are checked.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** A video file of the content played on a material of the demo model, paused, its volume set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class VideoJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void playsAVideoOnAMaterial() throws Exception
    {
        List<MediaPlayer> players = new ArrayList<>();
        // Set before start so no player is missed; the list's last entry is then the newest player
        // the engine made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        WatersHost.start();
        WatersHost.waitFor(() -> LiveSegments.getSegmentStatus("media") == 1f, 120000);
        WatersHost.exec("load demo");
        // Both conditions are needed: MODEL can be set while MODEL_LOADING still holds.
        WatersHost.waitFor(() -> Lepton.MODEL != null && !LeptonRenderer.MODEL_LOADING, 120000);

        WatersHost.exec("playvideotexture box media/clip.mp4 false");
        WatersHost.frames(3);
        assertTrue(WatersHost.paged("lepton.fireEvent(\"videoStarted('box')\");"));
        // Taken right after the clip starts, so this is the clip's own player; the later checks
        // use the same shadow.
        ShadowMediaPlayer video = shadowOf(players.get(players.size() - 1));
        assertEquals(State.STARTED, video.getState());
        assertTrue(Lepton.MODEL.materialsByName.get("box").texture.videoTexture != null);

        WatersHost.exec("pauseVideoTexture box true");
        WatersHost.exec("setVideoVolume box 0.3");
        WatersHost.frames(1);
        assertEquals(State.PAUSED, video.getState());
        assertEquals(0.3f, video.getLeftVolume(), 0f);

        WatersHost.exec("pauseVideoTexture box false");
        WatersHost.frames(1);
        // Idling past the clip's length lets the player complete and the ended event reach the
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the host's clips last 500 ms
        assertTrue(WatersHost.paged("lepton.fireEvent(\"videoEnded('box')\");"));

        // another clip on the box: the first one's player is released
        WatersHost.exec("playvideotexture box media/clip.mp4 true");
        WatersHost.frames(1);
        assertEquals(State.END, video.getState());

        // No material is named water, so the engine reports the error to the page's console
        // instead.
        WatersHost.exec("setVideoVolume water 0.3");
        WatersHost.frames(1);
        assertTrue(WatersHost.paged("console.error('Invalid material water in setVideoVolume')"));
    }
}
