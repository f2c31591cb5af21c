package com.brivorio.android.lepton;

import android.util.Log;

import java.io.File;
import java.security.MessageDigest;

public class ContentManagerFile {
    private static String TAG = "Lepton";

    public String filename; // filename of file
    public String md5; // md5 of file
    public String actualMD5;
    public int fileLength; // from server
    public int fileLengthFromManifest; // length from originating manifest
    public boolean inconsistentMD5; // true when the received MD5 does not match the expected one
    public String liveSegment; // LiveSegment this file belongs to
    public int priority;
    public boolean loaded; // completed downloading
    public boolean loading; // downloading or waiting for download
    public boolean error; // error during downloading
    public boolean highPriority; // load asap
    public String exception;
    public int httpStatusCode;
    public String httpStatusLine;
    public byte[] httpResponse;
    public int retryCount;
    public boolean interrupted;
    public MessageDigest digest;

    public ContentManagerFile(String filename, String md5, String segment) {
        this.filename = filename;
        this.md5 = md5;
        this.liveSegment = segment;
        this.priority=0;
        this.loaded=false;
        this.loading=false;
        this.error=false;
        this.highPriority=false;
        this.httpStatusCode=0;
        this.retryCount=0;
        this.interrupted=false;
    }

    public boolean isBlacklisted() {
        return LiveSegments.isSegmentBlacklisted(liveSegment);
    }

    public void interrupt() {
        interrupted=true;
    }

    public void delete() {
        File file = new File(ContentManagerQS.APP_DIR, filename);
        Log.w(TAG, "File " + file.getAbsolutePath() + " deleted");
        file.delete();
        file = new File(ContentManagerQS.APP_DIR, ContentManagerQS.md5name(filename, md5));
        Log.w(TAG, "File " + file.getAbsolutePath() + " deleted");
        file.delete();
        loaded = false;
    }

}
