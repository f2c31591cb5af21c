package com.google.atap.tango.reconstruction.exceptions;

import com.google.atap.tango.reconstruction.Tango3dReconstruction;

/**
 * Exception thrown when a 3D reconstruction operation fails.
 */
public class TangoMeshProcessingException extends RuntimeException {
    public TangoMeshProcessingException(String message) {
        super(message);
    }

    /**
     * Turns a status code of the 3D reconstruction library into an exception. Success
     * (TANGO_3DR_SUCCESS) and other non-negative values return normally.
     *
     * @param status the status code returned by a native call.
     */
    public static void throwTangoExceptionIfNeeded(int status) {
        if (status >= Tango3dReconstruction.TANGO_3DR_SUCCESS) {
            return;
        }
        switch (status) {
            case Tango3dReconstruction.TANGO_3DR_INVALID:
                throw new TangoMeshProcessingInvalidException();
            case Tango3dReconstruction.TANGO_3DR_INSUFFICIENT_SPACE:
                throw new TangoMeshProcessingException("Insufficient space for the input or output data");
            case Tango3dReconstruction.TANGO_3DR_ERROR:
                throw new TangoMeshProcessingException("The operation encountered an error");
            default:
                throw new TangoMeshProcessingException("Unknown error code " + status);
        }
    }
}
