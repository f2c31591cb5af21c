/*
 * Drives the audio commands through the page's command path and checks each MediaPlayer they
 * create through its Robolectric shadow. A create listener records every player in creation order,
 * so the first audiocreate is read as player 0 and the second as player 1. Looping play, pause,
 * seek, a volume fade and disposal are checked in turn, each after a few frames. A second player
 * then checks that one disposed while the activity is paused is not started again on resume.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** An audio file of the content played, paused, sought, faded and disposed through the audio commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class AudioJobTest
{
    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void playsAnAudioFileOfTheContent() throws Exception
    {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is set before start so that no player is missed; the list's order is
        // creation order, which the indexes 0 and 1 used below rely on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        WatersHost.start();
        // The file media/beep.wav is only read once the media live segment reports status 1.
        WatersHost.waitFor(() -> LiveSegments.getSegmentStatus("media") == 1f, 120000);

        WatersHost.exec("audiocreate beep media/beep.wav");
        WatersHost.exec("audioplay beep true");
        WatersHost.frames(2);
        // The shadow is taken once and kept, so the later state checks see the same player even
        // after it is disposed.
        ShadowMediaPlayer beep = shadowOf(players.get(0));
        assertEquals(State.STARTED, beep.getState());
        assertTrue(players.get(0).isLooping());

        WatersHost.exec("audiopause beep");
        WatersHost.frames(1);
        assertEquals(State.PAUSED, beep.getState());
        // A seek of 0.1 s is expected as a raw position of 100 ms, and the player is expected to
        // be playing again afterwards.
        WatersHost.exec("audioseek beep 0.1 true");
        WatersHost.frames(1);
        assertEquals(State.STARTED, beep.getState());
        assertEquals(100, beep.getCurrentPositionRaw());

        WatersHost.exec("audiovolume beep 0.25 0.1"); // a fade to 0.25 in 0.1 s, frame by frame
        WatersHost.frames(1);
        // The 150 ms sleep outlasts the 0.1 s fade, so the frame after it must find the volume at
        // exactly 0.25 (delta 0).
        Thread.sleep(150);
        WatersHost.frames(1);
        assertEquals(0.25f, beep.getLeftVolume(), 0f);

        WatersHost.exec("audiodispose beep");
        // The ID beep is no longer known after disposal, so the play is expected to be refused
        // with an error under the Lepton Audio log tag.
        WatersHost.exec("audioplay beep");
        WatersHost.frames(1);
        assertEquals(State.END, beep.getState());
        assertTrue(ShadowLog.getLogsForTag("Lepton Audio").stream().anyMatch(l -> l.msg.equals("***** Error: Invalid audio player ID: beep")));

        // disposed while the app is paused, a player is not started again when it resumes
        WatersHost.exec("audiocreate beep media/beep.wav");
        WatersHost.exec("audioplay beep true");
        WatersHost.frames(2);
        ShadowMediaPlayer again = shadowOf(players.get(1));
        // EMULATE makes the shadow act on calls made in a state the player does not allow instead
        // of failing the test at once.
        again.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        WatersHost.controller.pause();
        WatersHost.exec("audiodispose beep");
        WatersHost.frames(1);
        WatersHost.controller.resume();
        assertEquals(State.END, again.getState());
    }
}
