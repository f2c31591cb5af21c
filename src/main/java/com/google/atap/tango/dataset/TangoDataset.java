package com.google.atap.tango.dataset;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;

import java.io.File;

/**
 *
 * The Tango Dataset object.
 * The dataset is identified by its uuid which is generated at recording time. The data is stored on
 * the device's filesystem inside the |mBaseDirectory| directory.
 */
public class TangoDataset implements Parcelable {
    /** Datasets tango archives are copied in this directory when exported. */
    public static final String TANGO_DEFAULT_EXPORT_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "Tango/datasets/")
                    .getAbsolutePath();

    /**
     * Parcelable implementation.
     */
    public static final Parcelable.Creator<TangoDataset> CREATOR
            = new Parcelable.Creator<TangoDataset>() {
        public TangoDataset createFromParcel(Parcel in) {
            return new TangoDataset(in);
        }

        public TangoDataset[] newArray(int size) {
            return new TangoDataset[size];
        }
    };
    private final String mBaseDirectory; /** Base directory where the list of dataset tango archives can be found. */
    private final String mUuid; /** The unique identifiant of this tango archive and its directory's name. */
    private long mTimestamp = -1; /** The time at which the recording of the tango archive started, expressed in milliseconds from the Epoch. */
    private RecordingMode mRecordingMode = RecordingMode.UNKNOWN; /** The setting used for recording the dataset. */
    private String mNotes; /** The notes added to the tango archive. */
    private String mDatasetPath; /** Absolute path of the tango archive. */

    /**
     * Creates an object to represent a tango archive present at |baseDirectory|/|uuid|/
     *
     * @param baseDirectory base directory on the file system where the tango archive exists
     * @param uuid uuid of the dataset
     */
    public TangoDataset(String baseDirectory, String uuid) {
        mBaseDirectory = baseDirectory;
        mUuid = uuid;
        mTimestamp = -1;
    }

    /**
     * Creates a TangoDataset from a Parcel.
     */
    protected TangoDataset(Parcel source) {
        mBaseDirectory = source.readString();
        mUuid = source.readString();
        mNotes = source.readString();
        mDatasetPath = source.readString();
        mTimestamp = source.readLong();
        mRecordingMode = RecordingMode.getByOrdinal(source.readInt());
    }

    /**
     * Parcelable implementation.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable implementation.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBaseDirectory);
        dest.writeString(mUuid);
        dest.writeString(mNotes);
        dest.writeString(mDatasetPath);
        dest.writeLong(mTimestamp);
        dest.writeInt(mRecordingMode.getOrdinal());
    }

    /** Returns the base directory of this tango archive. */
    public String getBaseDirectory() { return mBaseDirectory; }
    /** Returns the uuid of this tango archive. */
    public String getUUID() { return mUuid; }

    /**
     * Gets the path of this dataset in the file system. Blocks on native call.
     */
    public String getDatasetPath() throws TangoDatasetException {
        // Initialize the dataset path if it's not already set.
        if (mDatasetPath == null) {
            String[] datasetPathArray = new String[1];
            int ret = nativeGetDatasetPath(mBaseDirectory, mUuid, datasetPathArray);
            TangoDatasetAPI.throwExceptionIfNeeded(ret);
            mDatasetPath = datasetPathArray[0];
        }
        return mDatasetPath;
    }

    /**
     * Gets the recording mode from the tango archive. Blocks on native call.
     */
    public RecordingMode getRecordingMode() throws TangoDatasetException {
        // Initialize the recording mode if it's not already set.
        if (mRecordingMode == null || mRecordingMode == RecordingMode.UNKNOWN) {
            int[] recordingModeOrdinal = new int[1];
            int ret = nativeGetRecordingMode(mBaseDirectory, mUuid, recordingModeOrdinal);
            TangoDatasetAPI.throwExceptionIfNeeded(ret);
            mRecordingMode = RecordingMode.getByOrdinal(recordingModeOrdinal[0]);
        }
        return mRecordingMode;
    }

    /**
     * Gets the timestamp of the dataset. Blocks on native call.
     */
    public long getTimestamp() throws TangoDatasetException {
        if (mTimestamp == -1) {
            final long[] timestampNs = new long[1];
            int ret = nativeGetTimestamp(mBaseDirectory, mUuid, timestampNs);
            TangoDatasetAPI.throwExceptionIfNeeded(ret);
            mTimestamp = timestampNs[0] / 1000000;
        }
        return mTimestamp;
    }

    /**
     * Gets the notes of the dataset Blocks on native call.
     */
    public String getNotes() throws TangoDatasetException {
        // Initialize the notes if they are not already set.
        if (mNotes == null) {
            String[] notesArray = new String[1];
            int ret = nativeGetNotes(mBaseDirectory, mUuid, notesArray);
            TangoDatasetAPI.throwExceptionIfNeeded(ret);
            mNotes = notesArray[0];
        }
        return mNotes;
    }

    /**
     * Sets the notes of the dataset Blocks on native call.
     */
    public void setNotes(String notes) throws TangoDatasetException {
        // Force to reload the notes from the disk.
        mNotes = null;
        int ret = nativeSetNotes(mBaseDirectory, mUuid, notes);
        TangoDatasetAPI.throwExceptionIfNeeded(ret);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TangoDataset other = (TangoDataset) o;

        if (!mBaseDirectory.equals(other.mBaseDirectory)) {
            return false;
        }

        return mUuid.equals(other.mUuid);
    }

    @Override
    public int hashCode() {
        int result = mBaseDirectory.hashCode();
        result = 31 * result + mUuid.hashCode();
        return result;
    }

    public enum ExportFormat {
        COMPRESSED,
        UNCOMPRESSED
    }

    /**
     * Callback interface that allows to track the progress of the export operation.
     */
    public interface Callback {
        void onExportProgress(int progress);
    }

    /**
     * Exports a dataset.
     * This will export the dataset either compressed or as a plain folder into a subdirectory of
     * TANGO_DEFAULT_EXPORT_DIRECTORY. This call blocks while the dataset is being exported.
     *
     * @param exportFormat Indicates if the dataset is to be compressed or not
     */
    public void export(ExportFormat exportFormat, Callback cb) throws TangoDatasetException {
        // We're using the last part of the path to the dataset as the name of the exported
        // folder or file.
        String datasetFullPath = getDatasetPath();
        File datasetDirectory = new File(datasetFullPath);

        File exportDirectory = new File(TANGO_DEFAULT_EXPORT_DIRECTORY, datasetDirectory.getName());
        exportDirectory.mkdirs();
        int ret = 0;
        switch (exportFormat) {
            case COMPRESSED:
                ret = nativeExportDataset(mBaseDirectory, mUuid, true,
                        exportDirectory.getAbsolutePath(), cb);
                break;
            case UNCOMPRESSED:
                ret = nativeExportDataset(mBaseDirectory, mUuid, false,
                        exportDirectory.getAbsolutePath(), cb);
                break;
        }
        TangoDatasetAPI.throwExceptionIfNeeded(ret);
    }

    private static native int nativeGetDatasetPath(String baseDirectory, String uuid,
            String[] datasetPathArray);
    private static native int nativeGetRecordingMode(String baseDirectory, String uuid,
            int[] recordingModeOrdinalArray);
    private static native int nativeGetTimestamp(String baseDirectory,
            String uuid,
            long[] timestampNs);
    private static native int nativeGetNotes(String baseDirectory, String uuid,
            String[] notesArray);
    private static native int nativeSetNotes(String baseDirectory, String uuid, String notes);

    /**
     * Exports the dataset to |exportDirectory|, either compressed or as a plain folder.
     *
     * @param baseDirectory base directory on the file system where the dataset exists
     * @param uuid uuid of the dataset
     * @param compressed indicates whether the dataset should be exported compressed
     * @param exportDirectory the directory in which the exported dataset will be copied
     * @return a non-negative value on success, or a negative error code
     */
    private static native int nativeExportDataset(String baseDirectory, String uuid,
            boolean compressed,
            String exportDirectory,
            Callback cb);

    /**
     * The recording modes.
     */
    public enum RecordingMode {
        UNKNOWN(-1, "Unknown"),
        MOTION_TRACKING(0, "Motion Tracking"),
        SCENE_RECONSTRUCTION(1, "Scene Reconstruction"),
        MOTION_TRACKING_AND_FISHEYE(2, "Motion Tracking and Fisheye"),
        ALL(3, "Motion Tracking, Scene Reconstruction and Fisheye"),
        ;

        private final int mOrdinal;
        private final String mName;
        RecordingMode(int ordinal, String name) {
            mOrdinal = ordinal;
            mName = name;
        }

        public int getOrdinal() {
            return mOrdinal;
        }

        public String getName() { return mName; }

        public static RecordingMode getByOrdinal(int ordinal) {
            for (RecordingMode e : RecordingMode.values()) {
                if (e.getOrdinal() == ordinal) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }

    static {
        System.loadLibrary("tango_java_dataset_api");
    }
}
