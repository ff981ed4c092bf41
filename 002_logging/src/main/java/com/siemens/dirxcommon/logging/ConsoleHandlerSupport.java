/*
 * Sets up a HandlerSupport that writes records at DEBUG level to standard output through a
 * LogStreamHandler.
 */
package com.siemens.dirxcommon.logging;

import java.io.IOException;

public class ConsoleHandlerSupport extends HandlerSupport
{
	public ConsoleHandlerSupport()
		throws IOException
	{
        super.setHandler(new LogStreamHandler(System.out));
		super.setFilter(new SimpleFilter(new String[] { "*" }));
		super.setFormatter(new LogFormatter());
		super.setLogLevel(Level.DEBUG);
	}
}
