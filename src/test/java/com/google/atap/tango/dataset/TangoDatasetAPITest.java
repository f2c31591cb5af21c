/*
 * Checks the dataset API's Java side while its natives return 0 and fill nothing. Listing, reading
 * and deleting a dataset then succeed with empty or zero results. Status codes map to exceptions:
 * 2 passes, -1 gives the not-found exception and -4 the general one, and null arguments give
 * not-found as well.
 */
package com.google.atap.tango.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The natives are inert here (instrumentedPackages): every native returns 0 and fills nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.atap.tango.dataset"})
public class TangoDatasetAPITest {
    @Test
    public void listsAndReadsDatasetsThroughTheNatives() {
        assertTrue(TangoDatasetAPI.getDatasetsList("datasets").isEmpty());
        TangoDataset dataset = new TangoDataset("datasets", "0b8e5fd4-3a8c-4d6e-9f21-7c0d2a41e9b3");
        // With nothing filled in by the natives, the recording mode comes out as MOTION_TRACKING
        // and the timestamp as 0.
        assertEquals(TangoDataset.RecordingMode.MOTION_TRACKING, dataset.getRecordingMode());
        assertEquals(0, dataset.getTimestamp());
        TangoDatasetAPI.deleteDataset(dataset);
    }

    @Test
    public void negativeCodesAndMissingDatasetsThrow() {
        // A positive code counts as success and throws nothing.
        TangoDatasetAPI.throwExceptionIfNeeded(2);
        assertThrows(TangoDatasetNotFoundException.class, () -> TangoDatasetAPI.throwExceptionIfNeeded(-1));
        TangoDatasetException e = assertThrows(TangoDatasetException.class,
                () -> TangoDatasetAPI.throwExceptionIfNeeded(-4));
        // -4 gets the base exception, not its not-found subclass, so callers can tell the two
        // cases apart.
        assertFalse(e instanceof TangoDatasetNotFoundException);
        assertThrows(TangoDatasetNotFoundException.class, () -> TangoDatasetAPI.getDatasetsList(null));
        assertThrows(TangoDatasetNotFoundException.class, () -> TangoDatasetAPI.deleteDataset(null));
    }
}
