/*
 * Stand-in for the ksoap2 SOAP client (see SoapEnvelope).
 */
package org.ksoap2;

import java.io.IOException;

/** A soap:Fault that the service answered with. */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // This stub's message joins the code and the text, while ksoap2's getMessage gives only
        // faultstring.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
