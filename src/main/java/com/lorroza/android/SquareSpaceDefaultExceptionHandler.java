package com.lorroza.android;

import android.content.Context;

public class SquareSpaceDefaultExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defExHandler;
	private Context context;

	/**
	 * Creates a new SquareSpaceDefaultExceptionHandler.
	 * 
	 * @param ctx
	 *            Context used for writing the error report.
	 * @param defEx
	 *            Handler the exception is passed on to afterwards.
	 */
	public SquareSpaceDefaultExceptionHandler(Context ctx,
			Thread.UncaughtExceptionHandler defEx) {
		this.context = ctx;
		this.defExHandler = defEx;
	}

	/**
	 * The report is written first; the finally block passes the exception on to the previous
	 * handler even if logging throws. A null previous handler makes this throw a
	 * NullPointerException.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			SquareSpaceActivityHelper.addErrorReport(ex, context);
		} finally {
			defExHandler.uncaughtException(thread, ex);
		}
	}
}
