// Stand-in for com.google.atap.tangoservice.TangoOutOfDateException of the Tango service client
// (Google's Tango SDK, served by no registry): the installed Tango Core is too old.
package com.google.atap.tangoservice;

public class TangoOutOfDateException extends TangoErrorException {
    public TangoOutOfDateException() {
        super();
    }
}
