/*
 * Offers one shared zero-length String array for reuse.
 */
package com.lorroza.android.util;

public class ArrayUtils {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
