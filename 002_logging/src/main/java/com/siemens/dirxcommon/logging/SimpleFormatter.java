/*
 * Turns a LogRecord into one text entry: a severity tag from the level, an "(STG<code>): " prefix,
 * an optional timestamp, the message and any stack trace. The code follows the level unless the
 * first parameter is an ErrorCode; otherwise the parameters fill a pattern from the record's
 * resource bundle. A timestamp appears only while dateFormat, set by either setDateFormat
 * overload, is non-null.
 */
package com.siemens.dirxcommon.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * StringGuard logging formatter
 * This formatter does not provide thread id and class name information
 */
public class SimpleFormatter extends Formatter {

	private final String		lineSeparator	= System.lineSeparator();
	
	protected DateFormat dateFormat = null;

    /**
     * StringGuard formatter of the JDK Logging API
     */
    public SimpleFormatter() {
        super();
    }


    /**
     * @see java.util.logging.Formatter#format(LogRecord)
     */
	@Override
	public String format(LogRecord logRecord) {

		StringBuffer sb = new StringBuffer();

		String errorCode = "100";
		// Thresholds are tested highest first and the first match wins: a level at or above
		// WARNING but below ERROR gives "WAR" and 700, while one below INFO gives "DBG" with the
		// default 100.
		if (logRecord.getLevel().intValue() >= Level.SEVERE.intValue()) { 
			sb.append("ERR");
			errorCode = "800";
		} else if (logRecord.getLevel().intValue() >= Level.ERROR.intValue()) { 
			sb.append("ERR");
			errorCode = "800";
		} else if (logRecord.getLevel().intValue() >= Level.WARNING.intValue()) { 
			sb.append("WAR");
			errorCode = "700";
		} else if (logRecord.getLevel().intValue() >= Level.INFO.intValue()) { 
			sb.append("LOG");
			errorCode = "200";
		} else {
			sb.append("DBG");  
		}
		Object[] params = logRecord.getParameters();
		
		String message = logRecord.getMessage();
		// Support error codes
		if (params != null && params.length > 0) {
			// An ErrorCode first parameter only sets the code; the message then stays unformatted.
			if (params[0] instanceof ErrorCode) {
				errorCode = params[0].toString();
			} else {
				ResourceBundle bundle = logRecord.getResourceBundle();
				if (bundle != null && message != null) {
					try {
						String format = bundle.getString(message);
						// get formatting pattern
						int pos1 = format.indexOf(":");
						int pos2 = format.indexOf(":", pos1+1);
						// When the bundle text has two colons and the first is not at index 0,
						// only what follows the second colon is used as the pattern, so "A:B:Sent
						// {0}" becomes "Sent {0}".
						if (pos1 > 0 && pos2 > 0) {
							format = format.substring(pos2+1);
						}
						// An absent key or an invalid pattern leaves the raw message, through the
						// catches below.
						message = MessageFormat.format(format, params);
					} catch (MissingResourceException ex) {
						// Bundle does not contain pattern, just ignore
					} catch (IllegalArgumentException ex) {
	                    // invalid pattern used, just ignore
	                }
				}
			}
		}
		sb.append("(STG").append(errorCode).append("): ");

		if (dateFormat != null) {
            sb.append(getTimeStamp());
		}

		// A null message adds no line separator, so a stack trace follows the prefix directly.
		if (message != null) {
			sb.append(message);
			sb.append(lineSeparator);
		}

		if (logRecord.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				logRecord.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw);
				sb.append(lineSeparator);
			} catch (Exception ex) {
				// just ignore
			}
		}

		return sb.toString();

	}

    public String getDateFormat() {
        // Returns the pattern for a SimpleDateFormat, otherwise the object's toString, or null
        // when unset.
        if (dateFormat instanceof SimpleDateFormat) return ((SimpleDateFormat) dateFormat).toPattern();
        return dateFormat != null? dateFormat.toString() : null;
    }

    public void setDateFormat(final String format) {
        dateFormat = format != null? new SimpleDateFormat(format) : null;
    }

    public void setDateFormat(final DateFormat format) {
        dateFormat = format;
    }

    protected String getTimeStamp() {
        if (dateFormat == null) return "";
        return dateFormat.format(new Date());
    }

}
