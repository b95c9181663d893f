/*
 * Capitalizes the first character of a string when it is an ASCII letter.
 */
package com.lorroza.android.util;

import org.apache.commons.lang3.StringUtils;

public class MyStringUtils {
    
    public static String capitalize(String s) {
        // Null and empty strings come back unchanged, as do strings that start with an accented or
        // other non-ASCII letter.
        if(!StringUtils.isEmpty(s)) {
            char c = s.charAt(0);
            if(isAlpha(c)) {
                s = capChar(c) + s.substring(1);
            }
        }
        return s;
    }
    
    
    public static boolean isAlpha(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    
    public static char capChar(char c) {
        if(c >= 'a' && c <= 'z') {
            return (char)(c-'a'+'A');
        }
        return c;
    }

}
