/*
 * Stand-in for the ksoap2 SOAP client, which no reachable registry serves: a small working client
 * with only the members this app calls. See README.md, "Stand-ins".
 */
package org.ksoap2;

/** The SOAP version constant and the envelope namespaces. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
