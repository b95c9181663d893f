/*
 * Replacement for the android-xmlrpc library's exception (no registry serves that library):
 * thrown by XMLRPCClient when a call cannot be sent or its answer cannot be read.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    private static final long serialVersionUID = 1L;

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }

    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
