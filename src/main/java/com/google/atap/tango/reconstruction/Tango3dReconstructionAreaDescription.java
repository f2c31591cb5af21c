/*
 * Holds a native area description behind a long handle. createFromDataset checks the loop closure
 * DB and passes a new instance to native code along with the dataset path and a progress callback.
 * loadFromAdf checks the file, then does the same with the file's absolute path. saveToAdf asserts
 * the handle is live and writes it out. release(), which finalize also runs, destroys the handle
 * once and resets it to the sentinel.
 */
package com.google.atap.tango.reconstruction;

import android.os.Environment;
import android.util.Log;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * Wrap native TangoArea object for saving, loading or creating from dataset an Area Description
 * File (ADF).
 */
public class Tango3dReconstructionAreaDescription {
    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    private static final String TAG = Tango3dReconstructionAreaDescription.class.getSimpleName();

    /**
     * Java code here only resets this to the sentinel. The instance is handed to the native create
     * and load calls, and saveToAdf's assertion passes only if the handle is no longer the
     * sentinel.
     */
    private long mNativeHandle = Long.MIN_VALUE;

    public static Tango3dReconstructionAreaDescription createFromDataset(TangoDataset dataset,
                                                                         String lcdbPath,
                                                                         ProgressCallback callback) {
        // Validates the DB path before any native work; a missing or unreadable file throws here.
        File lcdbFile = checkLoopClosureDbAccessibility(lcdbPath);
        Tango3dReconstructionAreaDescription areaDescription = new Tango3dReconstructionAreaDescription();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(createFromDataset(dataset.getDatasetPath(),
                                                                                 lcdbFile.getAbsolutePath(),
                                                                                 areaDescription,
                                                                                 callback));
        return areaDescription;
    }

    public static Tango3dReconstructionAreaDescription loadFromAdf(File adfFile)
            throws FileNotFoundException {
        // A null or nonexistent file throws FileNotFoundException before native code is reached.
        if (adfFile == null || !adfFile.exists()) {
            throw new FileNotFoundException();
        }
        Tango3dReconstructionAreaDescription areaDescription = new Tango3dReconstructionAreaDescription();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(loadFromAdf(adfFile.getAbsolutePath(),
                                                                           areaDescription));
        return areaDescription;
    }

    public void saveToAdf(File adfFile) {
        Assert.assertTrue(TAG + " is invalid or was already released", mNativeHandle > Long.MIN_VALUE);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(saveToAdf(mNativeHandle,
                                                                   adfFile.getAbsolutePath()));
    }

    /**
     * A null or empty path falls back to "config" under external storage. Existence is checked
     * before readability: a missing file throws TangoMeshProcessingException, and a file that
     * exists but cannot be read throws SecurityException.
     */
    private static File checkLoopClosureDbAccessibility(String lcdbPath) {
        // Falls back to the default loop closure DB when no path is given.
        if (lcdbPath == null || lcdbPath.isEmpty()) {
            Log.w(TAG, "Using default loop closure DB.");
            lcdbPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "config";
        }
        File lcdbFile = new File(lcdbPath);
        if (!lcdbFile.exists()){
            throw new TangoMeshProcessingException("Missing file: " + lcdbPath + "\n"
                                                   + "Please provide a loop closure DB file.");
        }
        if (!lcdbFile.canRead()) {
            throw new SecurityException("Missing read permission for " + lcdbPath);
        }
        return lcdbFile;
    }

    public void release() {
        // Makes release idempotent; after it runs, saveToAdf fails its assertion.
        if (mNativeHandle > Long.MIN_VALUE) {
            destroy(mNativeHandle);
            mNativeHandle = Long.MIN_VALUE;
        }
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    // Call back interface for creation API
    public interface ProgressCallback {
        /**
         * Receives integer progress values during createFromDataset, which passes it to native
         * code.
         */
        void onProgress(int progress);
    }

    // Wrapper for API calls
    private static native int createFromDataset(String datasetPath,
                                                String lcdbPath,
                                                Tango3dReconstructionAreaDescription areaDescription,
                                                ProgressCallback callback);

    private static native int loadFromAdf(String adfPath, Tango3dReconstructionAreaDescription areaDescription);

    private static native int saveToAdf(long areaDescriptionHandle, String adfPath);

    private static native int destroy(long areaDescriptionHandle);
}
