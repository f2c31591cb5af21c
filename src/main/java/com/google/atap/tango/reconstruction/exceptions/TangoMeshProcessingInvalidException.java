package com.google.atap.tango.reconstruction.exceptions;

/**
 * Exception thrown when a 3D reconstruction operation is invalid or gets invalid input.
 */
public class TangoMeshProcessingInvalidException extends TangoMeshProcessingException {
    public TangoMeshProcessingInvalidException() {
        super("Invalid operation or input");
    }
}
