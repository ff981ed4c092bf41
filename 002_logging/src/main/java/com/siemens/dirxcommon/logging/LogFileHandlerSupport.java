package com.siemens.dirxcommon.logging;

import java.io.File;
import java.io.IOException;

/**
 * The class supports the handling of file based java logging.
 * <p>
 * Please, feel free to use other formatter or handler mechanisms.
 * </p>
 *
 */
public class LogFileHandlerSupport extends HandlerSupport
{
	/**
	 * Initializes a new instance of the class.
	 * @param aMaxLineNumber - the maximum number of lines to be logged in the file.
	 * @param aLogFile - the file to be used for logging.
	 * @param aFilePrefix - the file prefix.
	 * @param isFlush - flush each written line.
	 * @throws java.io.IOException - IO error.
	 */
	public LogFileHandlerSupport(File aLogFile, String aFilePrefix, int aMaxLineNumber, boolean isFlush)
		throws IOException	{
		super();
		
		// clean currently existing log files
		// check output directory
		if ( aLogFile == null ) {
			System.out.println("No tracing, logging directory not defined.");
			// Returning early leaves handler, filter and formatter null, so getLogLevel() returns
			// null and setLogLevel() does nothing.
			return;
		}
		if (!aLogFile.exists() ) {
			System.out.println("No tracing, logging directory " 
					+ aLogFile.getAbsolutePath() + " does not exist.");
			return;
		}
		// get directory listing
		String[] files = aLogFile.list();
		// list() gives null if aLogFile is not a directory or cannot be read; cleanup is then
		// skipped, but the handler is still created.
		if ( files == null ) {
			System.out.println("Can't list directory of trace log: "
					+ aLogFile.getAbsolutePath());
		} else {
			// Removes files from earlier runs, so numbering restarts at .000.log with no
			// higher-numbered files left over.
			for (String fileName : files) {
				// check if yxxxxx.000.log
				if (fileName.toLowerCase().startsWith(aFilePrefix.toLowerCase() + ".")
						&& fileName.toLowerCase().endsWith(".log")
						&& fileName.length() > aFilePrefix.length() + 7) {
					// The length check requires at least three characters between the dots, so
					// "p.000.log" matches and "p.5.log" does not.
					String extension = fileName.substring(aFilePrefix.length() + 1, fileName.length() - 4);
					File tbdel = new File(aLogFile, fileName);
					try {
						// Only names whose middle part parses as an int are deleted; "p.old.log"
						// is kept.
						Integer.parseInt(extension);
						if (!tbdel.delete()) {
							System.out.println("Failed to delete old tracefile "
											   + tbdel.getAbsolutePath());
						}
					} catch (NumberFormatException ex) {
						// ignore, no digit extension, does not fit to file pattern "*.000.log"
					} catch (Exception ex) {
						System.out.println("Failed to delete old tracefile "
									       + tbdel.getAbsolutePath() + ": " + ex);
					}
				}
			}
		}
		
		super.setHandler(new LogFileHandler(aLogFile, aFilePrefix, aMaxLineNumber, isFlush));
		super.setFilter(new SimpleFilter(new String[] { "*" }));
		super.setFormatter(new LogFormatter());
		super.setLogLevel(Level.DEBUG);
	}
}
