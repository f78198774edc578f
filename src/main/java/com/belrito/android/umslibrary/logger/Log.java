/*
 * Wraps a java.util.logging Logger named after the app package behind static Android-style calls,
 * sending records to a console handler and to a two-file rotating file handler. init must run
 * first: it picks the log directory, creates the logger, sets levels and attaches both handlers.
 * The static handler fields are shared state that the enable/disable methods create, attach, flush
 * and close, and updateLoggingLevel applies one level to the logger and to whichever handlers
 * exist.
 */
package com.belrito.android.umslibrary.logger;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {
	public static String APPLOG_DIR_PATH;
	public static String LOG_FILE_NAME_PREFIX = "iris_android_logfile_";

	/**
	 * Byte limit for each log file, narrowed to int when the file handler is built.
	 */
	public static long APPLOG_FILE_SIZE = 20972152L;

	private static Logger logger;
	private static FileHandler fileHandler = null;
	private static ConsoleHandler handler = null;

	public static void init(Context context, boolean isDebugMode) {
		// prefer external storage, fall back to internal storage
		File file = context.getExternalFilesDir(null);
		if (file == null || !file.canWrite()) {
			file = context.getFilesDir();
		}
		// The trailing separator lets the file name prefix be appended directly.
		APPLOG_DIR_PATH = file.getAbsolutePath().concat(File.separator);

		logger = Logger.getLogger(context.getPackageName());

		// Runs before either handler exists, so here only the logger's own level is set; the
		// console handler later sets itself to ALL.
		updateLoggingLevel(isDebugMode);

		// do not use the common parent handlers
		logger.setUseParentHandlers(false);

		enableDisableConsoleLogs(true);
		enableDisableFileLogging(true);
	}

	public static void enableDisableConsoleLogs(boolean loggingEnabled) {
		if (logger != null) {
			if (loggingEnabled) {
				if (handler == null) {
					handler = new ConsoleHandler();
					handler.setLevel(Level.ALL);
					handler.setFormatter(new Formatter() {

						SimpleDateFormat sdf = new SimpleDateFormat(
								"MMM dd HH:mm:ss.S");

						public String format(LogRecord record) {

							Object params[] = record.getParameters();
							String tag = "";
							if (params != null && params.length > 0) {
								tag = params[0].toString();
							}
							Throwable exception = record.getThrown();

							StringWriter errors = new StringWriter();
							errors.write(sdf.format(new Date(record.getMillis()))
									+ "\t" + tag + "\t" + record.getMessage() + "\n");
							if (exception != null) {
								exception.printStackTrace(new PrintWriter(errors));
								errors.write("\n");
							}

							return errors.toString();
						}
					});
				}
				logger.addHandler(handler);
			} else { // remove console handler
				if (handler != null) {
					logger.removeHandler(handler);
					handler.flush();
					handler.close();
					handler = null;
				}
			}
		}
	}

	public static void enableDisableFileLogging(boolean loggingEnabled) {
		if (loggingEnabled) {

			// %u is a uniqueness number and %g the rotation generation, giving files such as
			// iris_android_logfile_0.0.txt and iris_android_logfile_0.1.txt.
			String LogFileName = APPLOG_DIR_PATH + LOG_FILE_NAME_PREFIX + "%u.%g.txt";

			// Needs init to have set APPLOG_DIR_PATH and logger beforehand.
			if (fileHandler == null) {

				try {
					fileHandler = new FileHandler(LogFileName,
							(int) APPLOG_FILE_SIZE, 2);
					fileHandler.setFormatter(new JSONFormatter());
					logger.addHandler(fileHandler);
				} catch (IOException e) {
					// On failure fileHandler stays null, so a later call with true tries again.
					e.printStackTrace();
				}
			}
		} else {
			// remove the file handler once the file is flushed
			if (fileHandler != null) {
				if (logger != null) {
					logger.removeHandler(fileHandler);
				}
				fileHandler.flush();
				fileHandler.close();
				fileHandler = null;
			}

		}
	}

	/**
	 * The tag goes in as the record's single parameter, which both formatters print as the tag
	 * column; FINEST passes only in debug mode.
	 */
	public static void d(String TAG, String message) {
		logger.log(Level.FINEST, message, TAG);
	}
	
	public static void i(String TAG, String msg) {
		// No parameter is passed, so the tag column is empty for these records.
		logger.log(Level.FINE, msg);
	}
	
	public static void e(String TAG, String msg, Throwable throwable) {
		// This overload sets the record's throwable, so the formatters append its stack trace; the
		// tag is not recorded.
		logger.log(Level.SEVERE, msg, throwable);
	}
	
	public static void d(String message) {
		String TAG="";
		logger.log(Level.FINEST, message, TAG);
	}
	public static void v(String TAG, String msg) {
		logger.log(Level.FINE, msg, TAG);
	}
	public static void w(String TAG, String msg) {
		logger.log(Level.WARNING, msg, TAG);
	}
	
	/**
	 * Dereferences logger, so it must follow init's getLogger call. Non-debug mode uses FINE,
	 * which drops d() records at FINEST while v, i, w and e still pass.
	 */
	public static void updateLoggingLevel(boolean isDebugMode) {
		if (isDebugMode) {
			// Log considers the level of logger as well as the handlers before
			// logging the message
			logger.setLevel(Level.ALL);

			if (fileHandler != null) {
				fileHandler.setLevel(Level.ALL);
			}

			if (handler != null) {
				handler.setLevel(Level.ALL);
			}

			// Enable debug in Fragment Manager. It will log life cycle events
			// for activities and fragments
			LoaderManager.enableDebugLogging(true);
			FragmentManager.enableDebugLogging(true);

		} else {
			logger.setLevel(Level.FINE);
			if (fileHandler != null) {
				fileHandler.setLevel(Level.FINE);
			}

			if (handler != null) {
				handler.setLevel(Level.FINE);
			}
			// Disable debug logging in Loader and Fragment Manager
			LoaderManager.enableDebugLogging(false);
			FragmentManager.enableDebugLogging(false);
		}
	}
}
