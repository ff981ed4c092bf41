package com.siemens.dirxcommon.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Collects formatted records in memory until clear() is called; nothing is written elsewhere.
 */
public class ListHandler extends Handler
{
	protected List<String> messages = new ArrayList<String>();
    
	public ListHandler() {
		super();
	}
	
	/**
     * Publish the log record to the list.
     * @param aRecord the log record.
     */
    public void publish(LogRecord aRecord)
    {
        if (!isLoggable(aRecord)) {
            return;
        }
        Formatter formatter = super.getFormatter();
        if (formatter == null) {
            // The constructor sets no formatter, so records are dropped until setFormatter is
            // called.
            return;
        }
    	this.messages.add(formatter.format(aRecord));
    }
    
    /**
     * Empty method, nothing to flush. 
     * @see java.util.logging.Handler#flush()
     */
    public void flush()
    {
    }

    /**
     * Empty method - nothing to close.
     * @see java.util.logging.Handler#close()
     */
    public void close()
    {
    }
    
    public List<String> getMessages() {
    	// Returns the live list, so later publish and clear calls show through it.
    	return this.messages;
    }
    
    public void clear() {
    	this.messages.clear();
    }
}
