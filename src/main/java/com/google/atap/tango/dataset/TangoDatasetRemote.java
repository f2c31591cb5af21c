package com.google.atap.tango.dataset;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * DatasetRemote representation that knows only its UUID.
 *
 * DatasetRemote instances may be present on the provider but were not yet copied into the local
 * storage. This will let the user either copy it into the local storage, or remotely delete it.
 *
 */
public class TangoDatasetRemote {
    private static final String TAG = TangoDatasetRemote.class.getSimpleName();

    /** The unique identifiant of this tango archive and its directory's name. */
    private final String mUuid;

    /** Creates a Dataset wrapping the passed UUID. */
    public TangoDatasetRemote(String uuid) {
        this.mUuid = uuid;
    }

    /** Returns the UUID associated with this dataset. */
    public String getUUID() { return mUuid; }

    @Override
    public String toString() {
        return "TangoDatasetRemote:" + mUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TangoDatasetRemote) {
            // equals and hashCode require mUuid to be non-null.
            return mUuid.equals(((TangoDatasetRemote) o).getUUID());
        }
        // Any object that is not a TangoDatasetRemote falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    public interface ProgressCallback {
        void onProgress(int percentage);
    }

    /**
     * Returns a list of DatasetRemote objects representing the datasets available on the remote
     * storage.
     */
    public static List<TangoDatasetRemote> getRemoteDatasetsList(Context context) {
        List<TangoDatasetRemote> list = new ArrayList<TangoDatasetRemote>();
        // The top-level entries are dataset UUIDs. keepDirectories is false, so they carry no
        // trailing "/".
        for (String uuid : listRemoteFiles(context, "", false, false)) {
            list.add(new TangoDatasetRemote(uuid));
        }
        return list;
    }

    /** Returns the DatasetRemote object representing the current dataset. */
    public static TangoDatasetRemote getCurrentRemoteDataset(Context context) {
        // The "current.uuid" entry returns the current UUID in column 0 of its first row. The
        // result is null when the cursor is null or has no rows.
        Uri uri = makeFileProviderUri("current.uuid");
        ContentResolver contentResolver = context.getContentResolver();
        TangoDatasetRemote dataset = null;
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                String current_uuid = cursor.getString(0);
                dataset = new TangoDatasetRemote(current_uuid);
            }
            cursor.close();
        }
        return dataset;
    }

    /**
     * Copies the remote dataset to the specified folder.
     */
    public boolean copyRemoteToLocal(Context context, File destDir) {
        // A null callback means no progress is reported.
        return this.copyRemoteToLocal(context, destDir, null);
    }

    /**
     * Copies the remote dataset to the specified folder with progress callback.
     */
    public boolean copyRemoteToLocal(
            Context context, File destDir, ProgressCallback progressCallback) {
        // Entries are prefixed with mUuid, so the files land under destDir/<uuid>/.
        Collection<String> files = listRemoteFiles(context, mUuid, true, true);
        int copied = 0;
        for (String file : files) {
            if (file.endsWith("/")) {
                // file is a directory
                File newDir = new File(destDir, file);
                if (!isWithinDirectory(destDir, newDir)) {
                    // The first failure aborts the copy and leaves files already copied in place.
                    return false;
                }
                newDir.mkdirs();
            } else {
                File destFile = new File(destDir, file);
                if (!isWithinDirectory(destDir, destFile)) {
                    return false;
                }
                if (!copyRemoteFile(context, file, destFile)) {
                    return false;
                }
                if (progressCallback != null) {
                    copied++;
                    // The divisor also counts directory entries. For example, three files and one
                    // directory report 25, 50 and 75. An empty listing never reaches this
                    // division.
                    progressCallback.onProgress(100 * copied / files.size());
                }
            }
        }

        return true;
    }

    /**
     * Deletes the remote dataset.
     */
    public boolean deleteRemote(Context context) {
        Collection<String> files = listRemoteFiles(context, mUuid, true, true);
        // First delete all files, then al directories
        for (String file : files) {
            if (!file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) return false;
            }
        }
        List<String> dirs = new ArrayList<String>(files);
        // The reversed order puts subdirectories ahead of their parents.
        Collections.reverse(dirs);
        for (String file : dirs) {
            if (file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) return false;
            }
        }
        // The dataset root is removed last, once it has no contents.
        if (!deleteRemoteFile(context, mUuid)) return false;
        return true;
    }

    /**
     * Moves the remote dataset to the specified folder and removes the remote dataset.
     */
    public boolean moveRemoteToLocal(Context context, File localDir) {
        // A null callback means no progress is reported.
        return this.moveRemoteToLocal(context, localDir, null);
    }

    /**
     * Moves the remote dataset to the specified folder and removes the remote dataset with progress
     * callback.
     */
    public boolean moveRemoteToLocal(
            Context context, File destDir, ProgressCallback progressCallback) {

        Collection<String> files = listRemoteFiles(context, mUuid, true, true);
        int moved = 0;
        for (String file : files) {
            if (file.endsWith("/")) {
                // file is a directory
                File newDir = new File(destDir, file);
                if (!isWithinDirectory(destDir, newDir)) {
                    return false;
                }
                newDir.mkdirs();
            } else {
                File destFile = new File(destDir, file);
                if (!isWithinDirectory(destDir, destFile)) {
                    return false;
                }
                if (!copyRemoteFile(context, file, destFile)) {
                    return false;
                }

                // Each remote file is deleted as soon as its copy succeeds. A failure midway
                // leaves the dataset split between remote and local storage.
                if (!deleteRemoteFile(context, file)) return false;

                if (progressCallback != null) {
                    moved++;
                    progressCallback.onProgress(100 * moved / files.size());
                }
            }
        }
        List<String> dirs = new ArrayList<String>(files);
        Collections.reverse(dirs);
        for (String file : dirs) {
            if (file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) return false;
            }
        }
        // The dataset root is removed last, once it has no contents.
        if (!deleteRemoteFile(context, mUuid)) return false;
        return true;
    }

    /**
     * Returns the files in the dataset.
     *
     * @return An iterable of strings representing files in this dataset.
     *      Each entry in the iterable is the path of a file in the dataset, relative to
     *      the root directory of the dataset.
     *      If the entry represents a directory, then the path ends with a "/".
     */
    public Iterable<String> listRemoteFiles(Context context) {
        return listRemoteFiles(context, mUuid, true, true);
    }

    /**
     * Returns true only when file resolves to a path strictly beneath dir. Canonical paths remove
     * ".." and follow symlinks, so a remote entry such as "../x" cannot escape. A null dir falls
     * back to the working directory. A path equal to dir itself, or one that cannot be resolved,
     * yields false.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: with base "/sdcard/ds",
            // the prefix is "/sdcard/ds/", so "/sdcard/ds2/a" is rejected.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (target.startsWith(basePrefix)) {
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to resolve path " + file.getPath(), e);
            return false;
        }
        Log.e(TAG, "path " + file.getPath() + " is outside of the destination directory");
        return false;
    }

    private static String prefixPath(String prefix, String file) {
        // An empty prefix gives the bare name, so ("", "abc") gives "abc" and ("abc", "d") gives
        // "abc/d".
        return prefix.length() > 0 ? prefix + "/" + file : file;
    }

    /**
     * Returns the list of files of a directory of the File Provider.
     *
     * @param path                  The path of the directory, relative to the File Provider root.
     * @param recursive Whether the files of the subdirectories should be listed as well.
     * @param keepDirectories       If true, appends the entry names with "/" if they're
     *                              a directory.
     * @return An iterable of strings, one for each file or directory of the directory.
     *                 The file paths are relative the given root directory.
     */
    public static Collection<String> listRemoteFiles(Context context, String path,
            boolean recursive, boolean keepDirectories) {
        // Column 0 holds the entry name and column 1 is nonzero for a directory. A null cursor
        // gives an empty list. Each directory is added before its recursed contents, and the
        // reverse-order deletes in deleteRemote and moveRemoteToLocal depend on that.
        List<String> files = new ArrayList<String>();
        Uri uri = makeFileProviderUri(path);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(0);
                    boolean isDirectory = (cursor.getInt(1) != 0);
                    if (isDirectory) {
                        files.add(prefixPath(path,  name) + (keepDirectories ? "/" : ""));
                        if (recursive) {
                            files.addAll(
                                listRemoteFiles(context, prefixPath(path,  name), recursive,
                                                keepDirectories));
                        }
                    } else {
                        files.add(prefixPath(path,  name));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return files;
    }

    /**
     * Returns a Uri to a given path.
     *
     * @param path Path on the filesystem.
     * @return The file URI.
     */
    private static Uri makeFileProviderUri(String path) {
        // The path is appended unencoded, so "uuid/sub/f" becomes the base URL followed by
        // "uuid/sub/f".
        return Uri.parse(makeFileProviderBaseUrl() + path);
    }

    /**
     * Gets the file provider base URL:
     *     "content://com.google.tango.fileprovider.v1/datasets/"
     * @return File provider base URL.
     */
    private static String makeFileProviderBaseUrl() {
        return "content://com.google.tango.fileprovider.v1/datasets/";
    }

    private boolean copyRemoteFile(Context context, String filename, File destFile) {
        try {
            Uri uri = makeFileProviderUri(filename);
            ContentResolver contentResolver = context.getContentResolver();
            // All three streams are closed even when the transfer fails.
            try (ParcelFileDescriptor parcelFileDescriptor =
                         contentResolver.openFileDescriptor(uri, "r");
                 InputStream input =
                         new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                 OutputStream output = new FileOutputStream(destFile)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            // Any exception yields false, and destFile may be left partly written.
            Log.e(TAG, "failed to copy file " + filename + " to " + destFile.getAbsolutePath(), e);
            return false;
        }

        return true;
    }

    private static boolean deleteRemoteFile(Context context, String file) {
        Uri uri = makeFileProviderUri(file);
        ContentResolver contentResolver = context.getContentResolver();
        int count = contentResolver.delete(uri, null, null);
        if (count < 1) {
            Log.e(TAG, "failed to delete file " + file);
        }
        // Success means the provider reported at least one row deleted.
        return (count > 0);
    }
}
