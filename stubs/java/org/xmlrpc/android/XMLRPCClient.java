/*
 * Replacement for the android-xmlrpc library's client (no registry serves that library), with the
 * members the app calls. The wire work is handed to Apache XML-RPC with its extensions on, so the
 * app's null parameters go out as nil. Structs come back as Map, arrays as Object[], dates as Date.
 * A fault comes back as a Map holding faultCode and faultString, which is how the app's callers
 * test for it; a call that cannot be sent or read throws XMLRPCException.
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
    private static final int TIMEOUT_MS = 30000;

    private final XmlRpcClient client = new XmlRpcClient();

    public XMLRPCClient(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
        config.setEnabledForExtensions(true);
        config.setConnectionTimeout(TIMEOUT_MS);
        config.setReplyTimeout(TIMEOUT_MS);
        client.setConfig(config);
    }

    public Object call(String method, Object... params) throws XMLRPCException {
        return callEx(method, params);
    }

    public Object callEx(String method, Object[] params) throws XMLRPCException {
        try {
            return client.execute(method, params == null ? new Object[0] : params);
        } catch (XmlRpcException e) {
            // A server fault is returned here as a Map, while the android-xmlrpc library throws
            // XMLRPCFault instead.
            if (e.getClass() != XmlRpcException.class || e.getCause() != null) {
                throw new XMLRPCException(e.getMessage(), e);
            }
            // the server's <fault>
            Map<String, Object> fault = new HashMap<String, Object>();
            fault.put("faultCode", e.code);
            fault.put("faultString", e.getMessage());
            return fault;
        }
    }
}
