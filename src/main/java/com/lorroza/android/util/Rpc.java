/*
 * Helpers for the XML-RPC API: a new client for the fixed service endpoint on each call,
 * conversions of returned values that keep null as null, and a call wrapper that turns
 * XMLRPCException into TransientException.
 */
package com.lorroza.android.util;

import com.lorroza.android.api.TransientException;

import java.util.Date;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class Rpc {
    
    

    

    public static XMLRPCClient createRpcClient() {
        return new XMLRPCClient("https://www.lorroza.com/process/service/PostInterceptor");
    }
    
    public static Integer i(Object n) {
        // Numbers are truncated and other objects are parsed from their text. For example, 3.9
        // gives 3 and "42" gives 42, while text that cannot be parsed throws
        // NumberFormatException.
        return n == null ? null : n instanceof Number ? ((Number)n).intValue() : Integer.parseInt(n.toString());
    }
    
    public static Long l(Object n) {
        return n == null ? null : n instanceof Number ? ((Number)n).longValue() : Long.parseLong(n.toString());
    }

    public static Double d(Object n) {
        return n == null ? null : n instanceof Number ? ((Number) n).doubleValue() : Double.parseDouble(n.toString());
    }
    
    public static String s(Object o) {
        return o == null ? null : o instanceof String ? (String) o : o.toString();
    }

    public static Date date(Object d) {
        // Anything that is not already a Date yields null; no parsing is attempted.
        return (d == null || !(d instanceof Date)) ? null : (Date) d;
    }

    public static Object callNoException(String m, Object... args) throws TransientException {
        try {
            return createRpcClient().callEx(m, args);
        } catch (XMLRPCException e) {
            throw new TransientException(e);
        }
    }
    
    

}
