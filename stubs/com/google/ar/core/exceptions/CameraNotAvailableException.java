// Stand-in for ARCore's com.google.ar.core.exceptions.CameraNotAvailableException (ARCore is not served by
// any registry). Declared by Session.resume and Session.update for a camera that another app holds.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
