// Stand-in for com.google.atap.tangoservice.TangoException of the Tango service client
// (Google's Tango SDK, served by no registry): the unchecked base of the Tango exceptions.
package com.google.atap.tangoservice;

public class TangoException extends RuntimeException {
    public TangoException() {
        super();
    }
}
