// Stand-in for com.google.atap.tangoservice.TangoErrorException of the Tango service client
// (Google's Tango SDK, served by no registry): a failed call to the service.
package com.google.atap.tangoservice;

public class TangoErrorException extends TangoException {
    public TangoErrorException() {
        super();
    }
}
