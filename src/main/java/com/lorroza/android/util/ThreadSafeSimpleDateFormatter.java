/*
 * Supplies the base class with SimpleDateFormat instances for one pattern, so each thread gets its
 * own formatter for that pattern.
 */
package com.lorroza.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ThreadSafeSimpleDateFormatter extends ThreadSafeDateFormatter {
    
    private String format;
    
    public ThreadSafeSimpleDateFormatter(String format) {
        this.format = format;
    }

    @Override
    protected DateFormat buildDateFormat() {
        return new SimpleDateFormat(format);
    }

}
