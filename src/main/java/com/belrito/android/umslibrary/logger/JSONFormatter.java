/*
 * Formats a log record as one tab-separated text line of timestamp, tag and message, then appends
 * the record's stack trace when it carries a throwable; Log attaches it to the rotating file
 * handler. A private helper instead nests date, level name, source class and method, and message
 * under a "log" key as JSON, returning the bare message if building that fails.
 */
package com.belrito.android.umslibrary.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONObject;

public class JSONFormatter extends Formatter {

	/**
	 * S prints milliseconds without padding, so 45 ms past 09:15:02 renders as 09:15:02.45, not
	 * 09:15:02.045.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss.S");

	public String format(LogRecord record) {

		Object params[] = record.getParameters();
		String tag = "";
		if (params != null && params.length > 0) {
			tag = params[0].toString();
		}
		Throwable exception = record.getThrown();

		StringWriter errors = new StringWriter();
		errors.write(sdf.format(new Date(record.getMillis())) + "\t" + tag
				+ "\t" + record.getMessage() + "\n");
		if (exception != null) {
			exception.printStackTrace(new PrintWriter(errors));
			errors.write("\n");
		}
		return errors.toString();
	}

	/*
	 * This method converts the log to JSON format
	 */
	private String convertLogRecordToJSON(LogRecord rec) {
		String result = "";
		try {

			JSONObject innerObj = new JSONObject();
			innerObj.put("date", new Date(rec.getMillis()).toString());
			innerObj.put("type", rec.getLevel().getName());
			innerObj.put("module", rec.getSourceClassName() + "."
					+ rec.getSourceMethodName());
			innerObj.put("message", rec.getMessage());

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("log", innerObj);
			result = jsonObj.toString();

		} catch (Exception e) {
			Log.d("Logger", e.getMessage());
			result = rec.getMessage();
		}
		return result;
	}
}
