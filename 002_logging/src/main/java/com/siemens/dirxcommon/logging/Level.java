package com.siemens.dirxcommon.logging;

/**
 * This class is used as DirX-specific Logger's Logging Level.
 * Level has been derived to have additionally special levels.
 */
public class Level extends java.util.logging.Level
{
	/**
	 * FATAL, ERROR and EXCEPTION are the same SEVERE object, so no handler can tell them apart;
	 * MESSAGE is INFO and DEBUG is FINEST.
	 */
	public final static java.util.logging.Level FATAL = SEVERE;
	public final static java.util.logging.Level ERROR = SEVERE;
	public final static java.util.logging.Level EXCEPTION = Level.ERROR;
	public final static java.util.logging.Level MESSAGE = INFO;
	public final static java.util.logging.Level DEBUG = FINEST;

    /**
     * Creates a named Level with a given integer value.
     * @param name of the Level.
     * @param value of the Level.
     */
    protected Level(String name, int value)
    {
        super(name, value);
    }

    /**
     * Translate a level name into Level object.
     * @param aLevelName - the level's name (3 characters long, because of DirX compatibility).
     * @return the level's instance.
     */
    public static java.util.logging.Level getLevel(String aLevelName)
    {
    	java.util.logging.Level tLogLevel = null;
        // Matching is exact and case-sensitive; a null name throws NullPointerException, and any
        // other code, such as "inf", yields DEBUG.
        switch ( aLevelName ) {
        case "INF":
        case "LOG":
        	tLogLevel = INFO;
        	break;
        case "WAR":
        	tLogLevel = WARNING;
        	break;
        case "ERR":
        	tLogLevel = ERROR;
        	break;
        case "FTL":
        	tLogLevel = FATAL;
        	break;
        default:
        	tLogLevel = DEBUG;
        }
    	return tLogLevel;
    }
}
