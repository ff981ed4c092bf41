/*
 * Sets up DEBUG-level logging into a named file; the stream is kept in a field so close can
 * release it.
 */
package com.siemens.dirxcommon.logging;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileHandlerSupport extends HandlerSupport
{
	private final FileOutputStream out; 
	
	public FileHandlerSupport(String aFilename)
		throws IOException
	{
		super();
 		// An existing file with this name is truncated, and a file that can't be opened throws
 		// here.
 		out = new FileOutputStream(aFilename);
		super.setHandler(new LogStreamHandler(out));
		super.setFilter(new SimpleFilter(new String[] { "*" }));
		super.setFormatter(new LogFormatter());
		super.setLogLevel(Level.DEBUG);
	}
	
	public void close()
	{
		try {
			out.close();
		} catch ( Throwable th ) {
			// ignore
		}
	}
}
