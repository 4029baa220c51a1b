/*
 * Stand-in for kSOAP2-android's org.ksoap2.transport.HttpResponseException: an HTTP error status.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    public HttpResponseException(String message) {
        super(message);
    }
}
