package com.siemens.dirxcommon.logging;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;

/**
 * The class helps the handling of particular handler instances.
 *
 */
public class HandlerSupport
{
    /** the filter */
    protected Filter filter = null;
    /** the formatter */
    protected Formatter formatter = null;
    /** the handler */
    protected Handler handler = null;

    /**
     * Initializes a new instance of the class.
     */
    public HandlerSupport()
    {
    }
    
    /**
     * Initializes a new instance of the class.
     * @param aHandler the handler object.
     */
    public HandlerSupport(Handler aHandler)
    {
        // Unlike setHandler, keeps whatever level the given handler already has.
        handler = aHandler;
    }
    
    /**
     * Returns the log handler instance.
     * @return the log handler instance.
     */
    public Handler getHandler()
    {
    	return this.handler;
    }

    /**
     * Sets the log handler instance.
     * @param aHandler the log handler instance.
     */
    public void setHandler(Handler aHandler)
    {
        handler = aHandler;
        // Every handler set here starts at FINEST (Level.DEBUG), whatever its own level was;
        // aHandler must not be null.
        handler.setLevel(Level.DEBUG);
    }
    
    /**
     * Returns the filter object.
     * @return the filter object.
     */
    public Filter getFilter()
    {
    	return this.filter;
    }

    /**
     * Sets the filter object.
     * @param aFilter the log filter object.
     */
    public void setFilter(Filter aFilter)
    {
        // Only stored here; this class never passes the filter to the handler.
        filter = aFilter;
    }
    
    /**
     * Returns the formatter object.
     * @return the formatter object.
     */
    public Formatter getFormatter()
    {
    	return this.formatter;
    }

    /**
     * Sets the formatter object.
     * @param aFormatter the log formatter object.
     */
    public void setFormatter(Formatter aFormatter)
    {
        // Only stored here; the handler keeps its own formatter unless a caller applies this one.
        formatter = aFormatter;
    }
    
    /**
     * Returns the format of date time stamps.
     * <p>
     * WARNING: the content of the formatter has to be only a LogFormatter.
     * </p>
     * @return the format of date time stamps.
     */
    public String getDateFormat()
    {
    	// Any other formatter, or none, yields null.
    	if (this.formatter instanceof LogFormatter) {
    		LogFormatter tLogFormatter = (LogFormatter)this.formatter;
    		return tLogFormatter.getDateFormat();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Sets the format of date time stamps.
     * <p>
     * WARNING: the content of the formatter has to be only a LogFormatter.
     * </p>
     * @param aFormat the format of date time stamps.
     */
    public void setDateFormat(String aFormat)
    {
    	// With any other formatter, or none, the call has no effect.
    	if (this.formatter instanceof LogFormatter) {
    		LogFormatter tLogFormatter = (LogFormatter)this.formatter;
    		tLogFormatter.setDateFormat(aFormat);
    	}
    }
    
    /**
     * Returns the logging level.
     * @return the logging level.
     */
    public java.util.logging.Level getLogLevel()
    {
    	// Null until a handler has been set.
    	if (this.handler != null) {
    		return this.handler.getLevel();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Sets the log level.
     * @param aLevel the log level to be used.
     */
    public void setLogLevel(java.util.logging.Level aLevel)
    {
        // Ignored while no handler is set.
        if (this.handler != null) {
            this.handler.setLevel(aLevel);
        }
    }

    /**
     * Sets the log level based on technology-oriented level setting.
     * @param aLevel - only one-digit level for compatibility reasons.
     * <p>
     * WARNING: due to compatibility reasons the integral digit can be
     * from 1..9. For values greater than 9, the value is mapped to 9.
     * </p> 
     */
    public void setLogLevel(int aLevel)
    {
        // Values above 9 clamp to 9, so 12 means DEBUG.
        if ( aLevel > 9 ) {
        	aLevel = 9;
        }
        // 9 gives DEBUG (FINEST), 5 to 8 MESSAGE (INFO), 2 to 4 WARNING, 1 ERROR (SEVERE); 0 and
        // negative values switch logging OFF.
        switch ( aLevel ) {
        case 9:
        	this.setLogLevel(Level.DEBUG);
        	break;
        case 8:
        case 7:
        case 6:
        case 5:
        	this.setLogLevel(Level.MESSAGE);
        	break;
        case 4:
        case 3:
        case 2:
        	this.setLogLevel(Level.WARNING);
        	break;
        case 1:
        	this.setLogLevel(Level.ERROR);
        	break;
    	default:
    		this.setLogLevel(Level.OFF);
        }
    }
}
