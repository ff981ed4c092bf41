/*
 * Sets up a StatisticsHandler with a SimpleFilter over the given patterns, a LogFormatter and
 * WARNING level, then exposes the handler's counts. Each getter and clear casts the inherited
 * handler field, so they depend on the constructor having installed a StatisticsHandler.
 */
package com.siemens.dirxcommon.logging;

/**
 * Handler that is used to count warning, error and fatal messages.
 */
public class StatisticsHandlerSupport extends HandlerSupport {
	public StatisticsHandlerSupport(String[] filter) {
		super.setHandler(new StatisticsHandler());
		super.setFilter(new SimpleFilter(filter));
		super.setFormatter(new LogFormatter());
		super.setLogLevel(Level.WARNING);
	}
	
	public StatisticsHandlerSupport() {
		// The default filter is the single pattern "*".
		this(new String[] {"*"});
	}

    /**
     * The Long and long getters both delegate to the matching handler methods.
     */
    public Long getErrorCountLong() {
        return ((StatisticsHandler) handler).getErrorCountLong();
    }


    public Long getWarningCountLong() {
        return  ((StatisticsHandler) handler).getWarningCountLong();
    }


    public Long getFatalErrorCountLong() {
        return ((StatisticsHandler) handler).getFatalErrorCountLong();
    }


    public long getErrorCount() {
        return ((StatisticsHandler) handler).getErrorCount();
    }


    public long getWarningCount() {
        return  ((StatisticsHandler) handler).getWarningCount();
    }


    public long getFatalErrorCount() {
        return  ((StatisticsHandler) handler).getFatalErrorCount();
    }


    public void clear() {

        ((StatisticsHandler) handler).clear();
    }
}
