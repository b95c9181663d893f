package com.lorroza.android.protoapp_old;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An error stored in the v5 database, in the same form as in the current one.
 */
@DatabaseTable
public class ErrorReport extends com.lorroza.android.data.ErrorReport {

	public ErrorReport() {

	}

	/**
	 * Same fields, UUID and stack trace as the current ErrorReport, stored in the v5 table.
	 */
	public ErrorReport(String message, Throwable t) {
		super(message, t);
	}
}
