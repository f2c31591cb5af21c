/*
 * Parses string-array commands that set up and start sprite-sheet playback on images held in
 * LeptonVRImage.images. Each method reads its image id from element 1 and its other arguments from
 * later elements. The text "undefined" marks an omitted value. setVRImageSheet must run first for
 * an image, because playVRImageSheet refuses any image whose isSheet flag is unset. Both methods
 * report bad input through UI.printError and return.
 */
package com.brivorio.android.lepton;

import java.util.Vector;

public class LeptonVRImageSheet {
    private static String TAG="Lepton";

    public static void setVRImageSheet(String[] tmp) {
        String imageID=tmp[1];
        LeptonVRImage lvr = LeptonVRImage.images.get(imageID);
        if (lvr==null) {
            UI.printError("Invalid imageID "+imageID+" in setVRImageSheet");
            return;
        }

        try {
            lvr.isSheet = true;
            lvr.cols = Integer.parseInt(tmp[2]);
            lvr.rows = Integer.parseInt(tmp[3]);
            // An fps of "undefined" falls back to 30 frames per second; a parse failure for cols,
            // rows or fps is reported by the catch below.
            if (tmp[4].equals("undefined")) {
                lvr.fps = 30f;
            } else {
                lvr.fps = Float.parseFloat(tmp[4]);
            }
        } catch (Exception e) {
            UI.printError("Invalid parameters of setVRImageSheet");
            return;
        }
    }


    public static void playVRImageSheet(String[] tmp) {
        if (LeptonVRImage.IGNORE_CALLS) {
            return;
        }

        String imageID=tmp[1];
        LeptonVRImage lvr = LeptonVRImage.images.get(imageID);
        if (lvr==null) {
            UI.printError("Invalid imageID "+imageID+" in playVRImageSheet");
            return;
        }
        if (!lvr.isSheet) {
            UI.printError("Invalid imageID "+imageID+" in playVRImageSheet. This is not a sheet.");
            return;
        }

        lvr.playing = true;

        boolean error = false;

        // A boolean in place of a start index only toggles pause: "true" resumes and "false"
        // pauses, and the indices stay as they were.
        if (tmp[2].equals("true") || tmp[2].equals("false")) {
            // Just play or pause
            lvr.paused = !Boolean.parseBoolean(tmp[2]);
            return;
        }

        // Valid frame indices run from 0 to cols*rows-1, so a 4 by 3 sheet gives N = 12 and
        // indices 0 to 11.
        int N = lvr.cols * lvr.rows;
        try {
            lvr.startIndex = Integer.parseInt(tmp[2]);
            if (lvr.startIndex < 0 || lvr.startIndex >= N) {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }

        try {
            lvr.endIndex = Integer.parseInt(tmp[3]);
        } catch (Exception e) {
            if (tmp[3].equals("undefined")) {
                lvr.endIndex = -1;
            } else {
                error = true;
            }
        }

        // endIndex of -1 means no end index was given
        if (lvr.endIndex != -1 && (lvr.endIndex < 0 || lvr.endIndex >= N)) {
            error = true;
        }

        if (error) {
            UI.printError("Invalid start index / end index  in playVRImageSheet.");
            return;
        }

        // Loop is reset to 0 when omitted; a given loop count is applied only when an end index
        // exists.
        if (tmp[4].equals("undefined")) {
            lvr.loop = 0;
        }
        lvr.run_on_completion=tmp[5];
        lvr.forward = true;
        lvr.jumpToIndex = -1;

        // With no end index, the sheet only shows the start frame through jumpToIndex.
        if (lvr.endIndex == -1) {
            lvr.jumpToIndex = lvr.startIndex;
        } else {
            if (!tmp[4].equals("undefined")) {
                lvr.loop = Integer.parseInt(tmp[4]);
            }
            if (lvr.startIndex != lvr.endIndex) {  // Animate from startIndex to endIndex
                lvr.animSheetStartTime = Lepton.getTime();
                lvr.currentIndex = -1;
            } else {                     // Jump to startIndex, then jump to endIndex at next render
                lvr.animSheetStartTime = 0;
                lvr.skipOneUpdate = true;
                lvr.jumpToIndex = lvr.startIndex;
            }
        }

        // When a follow-up image is named, this sheet is added to that image's dependencies and
        // starts paused rather than playing at once.
        if (!lvr.run_on_completion.equals("undefined")) {
            LeptonVRImage lvr2 = LeptonVRImage.images.get(lvr.run_on_completion);
            if (lvr2==null) {
                UI.printError("Invalid imageID of run_on_completion "+lvr.run_on_completion+" in playVRImageSheet");
                return;
            }
            if (lvr2.dependencies == null) {
                lvr2.dependencies =  new Vector<>();
            }
            lvr2.dependencies.add(lvr);
            lvr.paused=true;
        }
    }

}
