package com.lorroza.android.protoapp_old;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.UUID;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An error stored in the database: its message and stack trace.
 */
@DatabaseTable
public class ErrorReport {

	@DatabaseField(id = true)
	String errorReportId;

	@DatabaseField
	String message;

	@DatabaseField
	String stackTrace;

	@DatabaseField(dataType = DataType.DATE_LONG)
	Date createdOn;

	public ErrorReport() {

	}

	public ErrorReport(String message, Throwable t) {
		this.errorReportId = UUID.randomUUID().toString();
		this.message = message;
		this.createdOn = new Date();
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			this.stackTrace = trace.toString();
		}
	}

	public String getMessage() {
		return message;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
