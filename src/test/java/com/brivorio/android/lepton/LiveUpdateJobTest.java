/*
 * Copies the stub content into a temporary folder used as the CDN and starts the host from it. The
 * test then publishes a new version: a key file and a secure live segment are added to the
 * manifest. Loading index.html and running updateContent applies the update, and printContent logs
 * that the key is not downloaded yet. The live segments are then stopped, deleted, restored and
 * checked, with the script list cleared before each stage so the checks see only new scripts.
 * Last, a token lets the downloads finish, with the prioritized segment reported first.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** An update of the content with a secure live segment; live segments checked, stopped, deleted, restored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatersHost.Page.class, WatersHost.Gl.class})
public class LiveUpdateJobTest
{
    // A new folder is created for each test and removed afterwards, so the CDN copy never carries
    // over.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stop()
    {
        WatersHost.stop();
    }

    @Test
    public void updatesTheContentAndItsLiveSegments() throws Exception
    {
        // Without this, a second update check soon after start could be skipped.
        Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = false; // as for VR starts: each index.html looks for an update
        Path content = Paths.get("stubs/content"), cdn = temp.newFolder("cdn").toPath();
        try (Stream<Path> files = Files.walk(content))
        {
            // The walk lists a directory before its contents, so each folder is created before
            // files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, cdn.resolve(content.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        WatersHost.start(cdn.toFile());
        // Status 1 for media means the first download has finished; the test waits for that before
        // it changes the CDN.
        WatersHost.waitFor(() -> LiveSegments.getSegmentStatus("media") == 1f && !ContentManagerQS.isDownloading(), 120000);

        // the content is published again, with a secure live segment whose key comes only with a token
        Files.createDirectories(cdn.resolve("vault"));
        Files.write(cdn.resolve("vault/key.txt"), "k".getBytes());
        // Appended lines add to the manifest that is already published instead of replacing it.
        Files.write(cdn.resolve("manifest.txt"), "securelive vault\nvault/key.txt 8ce4b16b22b58894aa86c421e8759df3\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        WatersHost.exec("loadHTML index.html");
        WatersHost.waitFor(() -> WatersHost.paged("\"updateAvailable\""), 120000);
        // Cleared so the next wait cannot match an "updateInProgress" left from before.
        WatersHost.scripts.clear();
        WatersHost.exec("updateContent");
        WatersHost.waitFor(() -> WatersHost.paged("\"updateInProgress(false)\""), 120000);
        WatersHost.frames(3);
        // The update event can come before the downloads that follow it have finished.
        WatersHost.waitFor(() -> !ContentManagerQS.isDownloading(), 120000);
        WatersHost.exec("printContent");
        WatersHost.frames(1);
        // Length 0/0 shows the key is listed but not yet downloaded.
        assertTrue(logged("vault/key.txt md5=8ce4b16b22b58894aa86c421e8759df3 segment=vault length=0/0"));

        // live downloads stopped: the deleted media segment is restored only in the status, the key waits for its token
        WatersHost.scripts.clear();
        WatersHost.exec("liveStop");
        WatersHost.exec("liveDelete media");
        WatersHost.exec("liveDelete nosuch");
        WatersHost.exec("liveRestore media");
        WatersHost.waitFor(() -> WatersHost.paged("\"updateInProgress(false)\""), 120000);
        WatersHost.exec("liveCheck");
        WatersHost.frames(2);
        // Right after the restore, media shows −1 in the status.
        assertTrue(WatersHost.paged("lepton.liveSegmentStatus['media']=-1.0;"));
        assertFalse(WatersHost.paged("in liveDelete")); // an unknown segment has nothing to delete
        assertFalse(new File(ContentManagerQS.APP_DIR, "media/clip.mp4").exists());
        String check = WatersHost.scripts.stream().filter(s -> s.contains("hasLiveUpdates")).findFirst().get();
        // Both segments show 0 in the check's script.
        assertTrue(check.contains("lepton.liveSegmentStatus['media']=0.0;") && check.contains("lepton.liveSegmentStatus['vault']=0.0;"));
        assertTrue(check.endsWith("lepton.fireEvent(\"hasLiveUpdates(true)\");"));

        // the token lets the live downloads go on, the segment given priority first
        WatersHost.scripts.clear();
        WatersHost.exec("livePriority vault");
        WatersHost.exec("liveAuth t0ken portal.example");
        WatersHost.waitFor(() -> WatersHost.paged("lepton.liveSegmentStatus['media']=1.0;")
                && WatersHost.paged("lepton.liveSegmentStatus['vault']=1.0;"), 120000);
        assertTrue(new File(ContentManagerQS.APP_DIR, "media/clip.mp4").exists());
        assertTrue(new File(ContentManagerQS.APP_DIR, "vault/key.txt").exists());
        // The first status script is vault's, because livePriority put it first.
        assertEquals("lepton.liveSegmentStatus['vault']=1.0;",
                WatersHost.scripts.stream().filter(s -> s.contains("liveSegmentStatus")).findFirst().get());
    }

    // Matches part of the message, not the whole of it.
    private static boolean logged(String text)
    {
        return ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.contains(text));
    }
}
