// Stand-in for com.google.atap.tangoservice.TangoEvent of the Tango service client
// (Google's Tango SDK, served by no registry): a status event of the service.
package com.google.atap.tangoservice;

public class TangoEvent {
    public int eventType;
    public String eventKey;
}
