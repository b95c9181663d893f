/*
 * Gives each thread its own DateFormat. The subclass's buildDateFormat builds it lazily on that
 * thread's first getInstance call, and the same instance is reused afterwards.
 */
package com.lorroza.android.util;

import java.text.DateFormat;

public abstract class ThreadSafeDateFormatter {

    private ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>();
    
    public DateFormat getInstance() {
        DateFormat _df = df.get();
        if(_df == null) {
            _df = buildDateFormat();
            df.set(_df);
        }
        return _df;
    }
    
    protected abstract DateFormat buildDateFormat();


}
