/*
 * Contract for queued work: process runs it; the two keys name result extras some broadcasts
 * carry.
 */
package com.lorroza.android.service;

import com.lorroza.android.SquareSpaceContext;

public interface RemoteProcess
{
    public final static String RESULT_MESSAGE = "RESULT_MESSAGE";
    public final static String RESULT_SUCCESS = "RESULT_SUCCESS";

    public void process(SquareSpaceContext c);
}
