// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault sent by the server; its message is the faultstring.
 */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
