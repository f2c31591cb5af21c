package com.google.atap.tango.dataset;

import android.text.TextUtils;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes methods that are unrelated to a specific, existing {@code TangoDataset}.
 */
public class TangoDatasetAPI {
    /** The authority of the FileProvider for getting tango archives. */
    public static final String TANGO_FILEPROVIDER_AUTHORITY_V1 = "com.google.tango.fileprovider.v1";

    private static native int nativeGetDatasetsList(String tango_archives_directory,
            String[] datasetDirectory);
    private static native int nativeDeleteDataset(String baseDirectory, String uuid);

    /**
     * Returns the list of tango archives in the base directory. This will parse
     * |tangoArchivesDirectory| for directories in the dataset base directory and return a list of
     * TangoDataset objects.
     *
     * @param tangoArchivesDirectory the base directory where the tango archives are located
     */
    public static List<TangoDataset> getDatasetsList(String tangoArchivesDirectory)
            throws TangoDatasetException {
        if (tangoArchivesDirectory == null) {
            throw new TangoDatasetNotFoundException();
        }
        List<TangoDataset> datasetList = new ArrayList<TangoDataset>();
        String[] uuids = new String[1];

        int ret = nativeGetDatasetsList(tangoArchivesDirectory, uuids);
        TangoDatasetAPI.throwExceptionIfNeeded(ret);

        String uuids_string = uuids[0];

        if (!TextUtils.isEmpty(uuids_string)) {
            String[] uuids_array = uuids_string.split(";");
            for (String uuid : uuids_array) {
                datasetList.add(new TangoDataset(tangoArchivesDirectory, uuid));
            }
        }
        return datasetList;
    }

    /**
     * Deletes a tango archive. Blocks on native call.
     *
     * @param dataset tango archive to be deleted
     */
    public static void deleteDataset(TangoDataset dataset) throws TangoDatasetException {
        if (dataset == null) {
            throw new TangoDatasetNotFoundException();
        }
        int ret = nativeDeleteDataset(dataset.getBaseDirectory(), dataset.getUUID());
        TangoDatasetAPI.throwExceptionIfNeeded(ret);
    }

    static void throwExceptionIfNeeded(int ret) throws TangoDatasetException {
        if (ret < 0) {
            switch (ret) {
                case -1:
                    throw new TangoDatasetNotFoundException();
                default:
                    throw new TangoDatasetException();
            }
        }
    }

    static {
        System.loadLibrary("tango_java_dataset_api");
    }
}
