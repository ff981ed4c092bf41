package com.siemens.dirxcommon.logging;

import java.io.OutputStream;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A simple handler for writing formatted records to an OutputStream.
 */
public class LogStreamHandler extends StreamHandler
{
    /**
     * Initializes a new instance of the class.
     * @param aStream the output stream to be used.
     */
    public LogStreamHandler(OutputStream aStream)
    {
        super();
        // The handler now owns the stream: StreamHandler.close() closes it, System.out included.
        this.setOutputStream(aStream);
        this.setFormatter(LogSupportManager.getFormatter());
    }
    
    /**
     * Format and publish a LogRecord.
     * After that the output stream is flushed.
     * @param aLogRecord log record to be logged.
     */
    @Override
    synchronized public void publish(LogRecord aLogRecord)
    {
        super.publish(aLogRecord);
        // Flushes after every record, so output is visible at once rather than only when the
        // buffer fills or on close.
        this.flush();
    }
}
