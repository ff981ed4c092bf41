package com.siemens.dirxcommon.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.LogRecord;

public class LogFormatter extends SimpleFormatter
{

	private static LogFormatter theFormatter = null;

	public static LogFormatter getLogFormatter()
	{
		if (theFormatter == null) {
			theFormatter = new LogFormatter();
		}
		return theFormatter;
	}

	private final int numberLength = 3;
	private final String lineSeparator = System.lineSeparator(); 
	
	/**
	 * Format the given LogRecord.
	 * @param logRecord the log record to be formatted. 
	 * @return a formatted log record as String object.
	 */
	public String format(final LogRecord logRecord)
	{
		final StringBuffer sb = new StringBuffer();
		final ResourceBundle bundle = logRecord.getResourceBundle();
		final Object[] params = logRecord.getParameters();
		if (bundle == null) {
			// Records without a resource bundle are left to the superclass format.
			return super.format(logRecord);
		}
		// Both keys must exist in the bundle; otherwise getString throws MissingResourceException.
		final String abbrev = bundle.getString("Module.abbrev");
		final String format = bundle.getString(logRecord.getMessage());
		String message;
		if ( params != null ) {
			message = MessageFormat.format(format, params);
		} else {
			// Without parameters the pattern is used as is, so MessageFormat quoting such as
			// doubled apostrophes stays in the text.
			message = format;
		}
		// Only a capacity hint; 30 more characters are reserved for the time stamp.
		int length = message.length() + 20;
		if (this.dateFormat != null) {
			length += 30;
		}
		sb.ensureCapacity(length);

		// this code is working also in the case when string end with single char  
		if ( message.endsWith("..")  //  if string ends with two points,
			 && ! message.endsWith("...") ) {  // but does not end with three points then 
			// "Done.." becomes "Done.", while "Wait..." is kept.
			message = message.substring(0, message.length()-1); // delete one point at end
		}  
		final int pos1 = message.indexOf(":");
		final int pos2 = message.indexOf(":", pos1 + 1);
		// A message of the form TEXT:NUMBER:REST is reformatted; fewer than two colons, or a
		// leading colon, falls back to the superclass.
		if (pos1 > 0 && pos2 > 0) {
			sb.append(message.substring(0, pos1));
			sb.append("(");
			sb.append(abbrev);
			// Pads the number to numberLength digits: "ERR:12:disk full" with abbrev "XY" gives
			// "ERR(XY012): disk full"; longer numbers are not cut.
			sb.append("0".repeat(Math.max(0, this.numberLength - pos2 + pos1 + 1)));
			sb.append(message.substring(pos1 + 1, pos2));
			sb.append("): ");
			if (this.dateFormat != null) {
				sb.append(getTimeStamp());
			}
			sb.append(message.substring(pos2 + 1));
			sb.append(lineSeparator);
			// The stack trace is added only on this path; the fallback paths leave it to the
			// superclass.
			if (logRecord.getThrown() != null) {
				try {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					logRecord.getThrown().printStackTrace(pw);
					pw.close();
					sb.append(sw);
				} catch (Exception ex) {
					// ignore
		        }
			}
			return sb.toString();
		} else {
			return super.format(logRecord);
		}
	}
}
