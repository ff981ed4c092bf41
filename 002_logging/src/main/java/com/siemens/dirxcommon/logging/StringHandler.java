package com.siemens.dirxcommon.logging;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * StringGuard Handler - write LogRecords to Strings.
 * Keeps the most recently formatted record as a string.
 */
public class StringHandler extends Handler {
    /**
     * Only the latest formatted record is kept, and each publish overwrites it. The value stays ""
     * until something is published.
     */
    protected String message = "";

    /**
     * StringGuard handler for strings.
     */
    public StringHandler() {
        super();
    }

    /**
     * Gets a log record. If the record is not loggable, it is simply discarded.
     */
    @Override
    public void publish(LogRecord logRecord) {
        if (!isLoggable(logRecord)) {
            return;
        }

        Formatter formatter = super.getFormatter();
        // With no formatter set, records are dropped and the previous message is kept.
        if (formatter == null) {
            return;
        }

        message = formatter.format(logRecord);
    }


    /**
     * This implementation does nothing
     */
    @Override
    public void flush() {}

    /**
     * This implementation does nothing
     */
    @Override
    public void close() {}

	/**
	 * Get the message string.
	 * @return message string.
	 */
	public String getMessage() {
		return message;
	}

} // StringHandler
