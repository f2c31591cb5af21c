package com.google.atap.tango.dataset.exceptions;

/**
 * Exception throwable when a Tango Dataset is not found.
 */
public class TangoDatasetNotFoundException extends TangoDatasetException {
}
