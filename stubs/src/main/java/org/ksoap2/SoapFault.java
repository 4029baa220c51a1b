/*
 * Stand-in for kSOAP2-android's org.ksoap2.SoapFault: a SOAP fault the server answered with.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }
}
