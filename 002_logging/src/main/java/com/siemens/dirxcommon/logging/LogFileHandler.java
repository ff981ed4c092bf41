package com.siemens.dirxcommon.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * This class is an extended handler: it switches to a new log file
 * after a maximum number of lines.
 *
 */
public class LogFileHandler extends Handler
{
    /**
     * Option flush the streams Handler output after each write.
     */   
    private final boolean flush;
    
    /**
     *  Counter maximal number of log lines before a log file handler rotation.
     * @note If 0 logging file rotation is disabled.
     */
    private final int maxLineNumber;
    
    /** Logger output file prefix. */
    private final String filePrefix;

    /** Log file directory. */
    private final File logFile;

    /** Flag if writer is writing, wrt. open, closed state. */
    private boolean isOpen;
    
    /** Line counter */
    private int lineCounter = 0;
    
    /** File counter - naming the tracing files. */
    private int fileCounter = 0;

    /** Output to write handled records by this handler to. */
    private PrintWriter out;
    
    /**
     * Initializes a new instance of the class
     * and opens the first tracing file.
     * @param aLogFile - file directory for the log file.
     * @param aFilePrefix - file prefix for the log file.
     * @param aMaxLineNumber - max line count for the file.
     * @param isFlush - flush after each printing into file.
     * @throws java.io.IOException - file IO error.
     */
    public LogFileHandler(File aLogFile, String aFilePrefix, int aMaxLineNumber, boolean isFlush)
    	throws IOException
    {
        maxLineNumber = aMaxLineNumber;
        flush = isFlush;
        logFile = aLogFile;
        filePrefix = aFilePrefix;
        // The first file is <prefix>.000.log inside logFile; an existing file of that name is
        // truncated.
        out = new PrintWriter(new FileOutputStream(new File(logFile, filePrefix + ".000.log")), flush);
        isOpen = true;
    }
    
	/**
     * Publish the log record - means printing the message into log file.
     * <p>
     * When the maximum line count is exceeded, the next file
     * with an increased sequence number is opened.
     * </p>
     * @param aRecord the log record.
     */
    public void publish(LogRecord aRecord)
    {
        if (!isLoggable(aRecord)) {
            return;
        }
        Formatter formatter = super.getFormatter();
        if (formatter == null) {
            return;
        }
        
		// Check if a tracing has reached its max line.
		lineCounter += 1;
		// The counter counts records, not text lines, so a record with a stack trace counts once;
		// a maxLineNumber of 0 or less never rotates.
		if ( maxLineNumber > 0 ) {
			// With maxLineNumber 3, records 1 to 3 go to .000.log and record 4 becomes line 1 of
			// .001.log.
			if ( maxLineNumber < lineCounter ) {
				close(); // close old one
				fileCounter += 1;
				// next sequence number
				StringBuilder suffix = new StringBuilder(Integer.toString(fileCounter));
				// Pads to at least three digits: 7 gives "007", while 1234 stays "1234".
				while ( suffix.length() < 3 ) {
					suffix.insert(0, "0");
				}
				lineCounter = 1;
				File tracefile = new File(logFile, filePrefix + "." + suffix + ".log");
				try{
					out = new PrintWriter(new FileOutputStream(tracefile), flush);
					isOpen = true;
				} catch ( IOException ex ) {
					// The handler stays closed, so records are dropped until a rotation
					// maxLineNumber records later opens a file.
					System.out.println("Error: Can't open trace file " + tracefile.getAbsolutePath() + " for writing: " + ex);
					ex.printStackTrace();
				}
			}
		}
        
        // While closed, records are discarded; with rotation enabled, the next rollover opens a
        // new file.
        if ( isOpen() ) {
            out.print(formatter.format(aRecord));
            if ( flush ) {
                out.flush();
            }
        }
    }

    /**
     * Flushes the currently written file.
     * @see java.util.logging.Handler#flush()
     */
    public void flush()
    {
        if ( isOpen() ) {
            out.flush();
        }
    }

    /**
     * Close logging (means: closing the currently written file).
     * @see java.util.logging.Handler#close()
     */
    public void close()
    {
        if ( isOpen() ) {
            out.close();
            isOpen = false;
        }
    }
    
    /**
     * Returns the open state.
     * @return true if the writer is open, otherwise false.
     */
    public boolean isOpen()
    {
        return isOpen;
    }
}
