package com.google.atap.tango.dataset.exceptions;

import com.google.atap.tangoservice.TangoException;

/**
 * Exception throwable when a Tango Dataset operation fails.
 */
public class TangoDatasetException extends TangoException {
}
