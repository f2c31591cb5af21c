// Stand-in for ARCore's com.google.ar.core.exceptions.UnavailableException (ARCore is not served by
// any registry). Thrown when an AR session cannot be created on this device.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {

    public UnavailableException(String message) {
        super(message);
    }
}
