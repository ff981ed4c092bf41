/*
 * Wraps a java.util.logging Logger with default levels, error-code parameters and message lookup
 * by id in a resource bundle. Instances come from forName, which reuses one already registered
 * under the name in LogSupportManager.getDefault() or creates and registers a new one.
 * Object-based calls all end in log(level, errorCode, message, throwable), which filters on the
 * logger's own level and builds the LogRecord. Id-based calls go through prepareMessage, which
 * reads a format from the bundle, takes the level from its first three characters, and falls back
 * to an ERROR record describing why the lookup failed. Handlers are attached to every root logger
 * the manager returns.
 */
package com.siemens.dirxcommon.logging;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogSupport {
    public static final PrintStream console = System.out;
    /**
     * Cached int of OFF so the main log method can drop everything when the logger is switched
     * off, even messages whose own level is OFF.
     */
    private static final int OFF = Level.OFF.intValue();
    /**
     * Applied by the constructor when the configuration gives no level; getMinLevel also chooses
     * its strategy by whether this is null.
     */
    public static java.util.logging.Level defaultLevel  = Level.DEBUG;
    /**
     * Read only in the constructor, so disableDefaultLevel affects only instances created after
     * the call.
     */
    public static volatile boolean defaultLevelEnabled = true;

    public final Logger logger;
    /**
     * May be null after construction; prepareMessage then fills it from ResourceManager on the
     * first id-based call.
     */
    private ResourceBundle bundle;

    protected LogSupport(String name) {
        this(name,null);
    }

    /**
     * Standard constructor.
     * @param name name of the LogSupport (typically the Java class name).
     */
    protected LogSupport(String name,ResourceBundle bundle) {
        logger = Logger.getLogger(name);
        // Logger.getLogger has already registered the logger with LogManager, so the lookup
        // normally returns the same object; a level set by the logging configuration is kept,
        // otherwise defaultLevel is forced.
        if (defaultLevelEnabled) {
            Logger effectiveLogger = LogManager.getLogManager().getLogger(name);
            if ((effectiveLogger != null) && (effectiveLogger.getLevel() != null)) {
                logger.setLevel(effectiveLogger.getLevel());
            } else {
                logger.setLevel(defaultLevel);
            }
        }
        this.bundle=bundle;
    }

    public static void disableDefaultLevel() {
        defaultLevelEnabled = false;
    }

    public static LogSupport forName(Class<?> clazz) {
        return forName(clazz.getName(), null);
    }

    public static LogSupport forName(String name) {
        return forName(name,null);
    }

    public static LogSupport forName(Class<?> clazz,ResourceBundle bundle) {
        return forName(clazz.getName(),bundle);
    }

    /**
     * The bundle is used only when a new instance is created; an instance already registered under
     * the name keeps its own bundle.
     */
    public static LogSupport forName(String name , ResourceBundle bundle) {
        LogSupportManager mgr = LogSupportManager.getDefault();
        LogSupport log = mgr.getLogSupport(name);
        if (log == null) {
            log = new LogSupport(name,bundle);
            mgr.addLogSupport(log);
        }
        return log;
    }

    public String getName() {
        return logger.getName();
    }
    public java.util.logging.Level getLevel() {
        return logger.getLevel();
    }
    public void setLevel(java.util.logging.Level level) {
        logger.setLevel(level);
    }

//-----------------------
// Logging
//-----------------------
    public void log(Object msg) {
        // Throwables default to ERROR, anything else to MESSAGE.
        java.util.logging.Level level;
        if (msg instanceof Throwable)
            level = Level.ERROR;
        else
            level = Level.MESSAGE;
        log(level,msg);
    }

    public void log(java.util.logging.Level level, Object msg) {
        if (msg instanceof Throwable) {
            Throwable throwable=(Throwable)msg;
            log(level,null,null,throwable);
        }
        else
            log(level,null,msg,null);
    }

    /**
     * The int code is wrapped in a new ErrorCode on every call and then stored as the record
     * parameter.
     */
    public void log(java.util.logging.Level level, int errorCode,Object msg) {
        if (msg instanceof Throwable) {
            Throwable throwable=(Throwable)msg;
            log(level,new ErrorCode(errorCode),null,throwable);
        }
        else
            log(level,new ErrorCode(errorCode),msg,null);
    }

    public void log(java.util.logging.Level level, ErrorCode errorCode,Object msg)  {
        if (msg instanceof Throwable) {
            Throwable throwable=(Throwable)msg;
            log(level,errorCode,null,throwable);
        }
        else
            log(level,errorCode,msg,null);
    }

    /**
     * Filtering happens here only when the logger has its own level; with a null level the record
     * goes straight to Logger.log, which applies the inherited level. For example, with an own
     * level of WARNING a DEBUG message returns early.
     */
    public void log(java.util.logging.Level level,ErrorCode errorCode,Object message,Throwable e) {
        if (logger.getLevel()!=null) {
            int logLevel = logger.getLevel().intValue();
            if (level.intValue() < logLevel || logLevel == OFF ) {
                return;
            }
            // A call with neither message nor exception is dropped only when an own level is set;
            // otherwise it is logged with an empty message.
            if (message == null && e == null) {
                return;
            }
        }
        if (message == null) {
            if (e != null) {
                // Synthesizes text such as "An Exception (java.io.IOException) occurred in
                // com.example.Foo" when only a throwable was given.
                message = "An Exception ("+e.getClass().getName()+") occurred in "+logger.getName();
            }
            else {
                message = "";
            }
        }
        logger.log(createLogRecord(level, errorCode, message, e));
    }

    public void log(java.util.logging.Level level, String format, Object[] args) {
        // For example, format "{0} of {1}" with args {3, 5} becomes "3 of 5", which is then logged
        // as a plain message at the given level.
        String msg=MessageFormat.format(format, args);
        log(level, msg);
    }

    /**
     * msg.toString() needs a non-null msg, which the main log method guarantees. The error code is
     * the record's only parameter, so formatters can read it from there.
     */
    private LogRecord createLogRecord(java.util.logging.Level level,ErrorCode errorCode,Object msg,Throwable e) {
        LogRecord logRecord = new LogRecord(level, msg.toString());
        if (e != null)
            logRecord.setThrown(e);
        // Source class and method are set explicitly, so the logging framework does not infer the
        // real caller.
        logRecord.setLoggerName(logger.getName());
        // Source is reported as the logger name and "log" rather than the actual caller
        logRecord.setSourceClassName(logger.getName());
        logRecord.setSourceMethodName("log");
        if (errorCode != null) {
            Object []params=new Object[1];
            params[0]=errorCode;
            logRecord.setParameters(params);
        }
        return logRecord;
    }

    /**
     * A null handler from the HandlerSupport is ignored. The same handler instance is added to
     * each root logger, and its formatter and filter are taken from the HandlerSupport.
     */
    public void addHandler(HandlerSupport hdl) {
        Handler aHandler = hdl.getHandler();
        if (aHandler == null) return;
        Logger []loggers=LogSupportManager.getDefault().getRootLoggers();
        for(Logger aLogger : loggers)
            aLogger.addHandler(aHandler);
        aHandler.setFormatter(hdl.getFormatter());
        aHandler.setFilter(hdl.getFilter());
    }

    /**
     * Only detaches the handler from the root loggers; its formatter and filter are left as set.
     */
    public void removeHandler(HandlerSupport hdl) {
        Handler aHandler = hdl.getHandler();
        if (aHandler == null) return;
        Logger []loggers=LogSupportManager.getDefault().getRootLoggers();
        for(Logger aLogger : loggers)
            aLogger.removeHandler(aHandler);
    }

    /**
     * With defaultLevel null, the level is the first non-null one found walking from this logger
     * up its parents. The walk ends with OFF at a logger that does not use parent handlers, or
     * past the top. Otherwise it is the lowest level among the handlers of the first root logger,
     * ignoring StatisticsHandler, and OFF when there are none.
     */
    public java.util.logging.Level getMinLevel() {
        java.util.logging.Level minLevel = java.util.logging.Level.OFF;
        
        if (defaultLevel == null) {
        	minLevel = logger.getLevel();
            Logger aLogger=logger;
            // Skipped entirely when this logger has its own level.
            while(minLevel == null) {
            	if (!aLogger.getUseParentHandlers()) {
            		minLevel=java.util.logging.Level.OFF;
            	}
            	else {
            		aLogger = aLogger.getParent();
            		if (aLogger != null) {
            			minLevel = aLogger.getLevel();
            		}
            		else{
            			minLevel=java.util.logging.Level.OFF;
            		}
            	}
            }
        }
        else {
        	// Detect minimal level among handlers of root logger (except statistics handler)
        	Logger root=LogSupportManager.getDefault().getRootLoggers()[0];
        	Handler[] handlers=root.getHandlers();
            for (int i=0; handlers != null && i < handlers.length;i++) {
            	if (!(handlers[i] instanceof StatisticsHandler)) {
            		java.util.logging.Level level=handlers[i].getLevel();
            		if (level.intValue()<minLevel.intValue()) minLevel=level;
            	}
            }
        }
        return minLevel;
    }

    /**
     * Maps the minimum level to a small verbosity number. Each threshold the level reaches
     * overwrites the previous result, so the last passing check wins, and a level above every
     * threshold, such as OFF, stays at 0.
     */
    public int getMaxLoglevel() {
        int maxLevel = 0;
        java.util.logging.Level minLevel = getMinLevel();
        if (minLevel.intValue() <= Level.ERROR.intValue()) maxLevel=1;
        if (minLevel.intValue() <= Level.WARNING.intValue()) maxLevel=2;
        if (minLevel.intValue() <= Level.MESSAGE.intValue()) maxLevel=5;
        if (minLevel.intValue() <= Level.DEBUG.intValue()) maxLevel=9;
        return maxLevel;
    }

// -------------------------------
// New logging using messageTable
// -------------------------------
    public void log(String id, Object[] parameters) {
        // A null record means prepareMessage already logged the id as plain text, so nothing more
        // is sent.
        LogRecord lr = prepareMessage(id, parameters, true);
        if (lr != null) {
            logger.log(lr);
        }
    }
    public void log(String id,Throwable e, Object[] parameters) {
        LogRecord logRecord = prepareMessage(id, parameters, true);
        // When the compatibility fallback has already logged the id, the throwable is not logged.
        if (logRecord == null) return;
        if (e != null) logRecord.setThrown(e);
        logger.log(logRecord);
   }


    private LogRecord prepareMessage(String id, Object[] parameters, boolean compatMode) {
        LogRecord logRecord = null;
        String loggerName = logger.getName();

        // The bundle is resolved lazily by logger name and kept once found, so later calls skip
        // the lookup.
        if (bundle == null) bundle = ResourceManager.getDefault().getResource(loggerName);

        String format = null;
        java.util.logging.Level level = null;
        String stringLevel= "???";

        if (bundle != null) {
            try {
                format = bundle.getString(id);
                // The format must be longer than three characters, and its first three give the
                // level code. For example, "ERRfile {0} missing" takes its level from "ERR".
                if (format.length() > 3) {
                    stringLevel = format.substring(0, 3); // 3 first characters
                    level = Level.getLevel(stringLevel);
                }
            } catch (MissingResourceException e) {
                // No resource.
                // Let's continue
            }
        }

        // Any failed lookup step leads here, and a readable parameter list is built for the error
        // text.
        if ((bundle == null) || (format == null) || (level == null)) {
            StringBuilder params = new StringBuilder();
            // Parameters {a, b} give ", parameters=a,b", and an empty array gives an empty string.
            for (int i=0; i< parameters.length;i++) {
                if (i == 0)
                    params = new StringBuilder(", parameters=" + parameters[i]);
                else
                    params.append(",").append(parameters[i]);
            }
            if (bundle == null) {
                // In compatibility mode, an id with no parameters is treated as literal text and
                // logged at MESSAGE through the object path. getMessage passes false, so it always
                // gets a record back.
                if ((parameters.length == 0) && compatMode) {
                    log(Level.MESSAGE, id);
                    return null;
                }
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Resource not found.");
            }
            else if (format == null) {
                if ((parameters.length == 0) && compatMode) {
                    log(Level.MESSAGE, id);
                    return null;
                }
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Message not found in the resource.");
            }
            else if (level == null) {
                // Also reached when the format is three characters or shorter, in which case the
                // reported level text is still "???".
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Illegal value '" + stringLevel + "' of message level, should be LOG,DBG,WAR,ERR or FTL.");
            }
        }
        else{
            // The record carries only the id, the parameters and the bundle; producing the final
            // text is left to the formatter.
            logRecord = new LogRecord(level, id);
            logRecord.setParameters(parameters);
            logRecord.setResourceBundle(bundle);
        }
        
        if (logRecord != null) logRecord.setLoggerName(loggerName);
        return logRecord;
    }


    public void log(String id) {
        log(id, new Object[] {});
    }

    public void log(String id, Object value1) {
        log(id, new Object[] {value1});
    }

    public void log(String id, Object value1, Object value2) {
        log(id, new Object[] {value1,value2});
    }

    public void log(String id, Object value1, Object value2, Object value3) {
        log(id, new Object[] {value1,value2,value3});
    }

    public void log(String id, Object value1, Object value2, Object value3, Object value4) {
        log(id, new Object[] {value1,value2,value3,value4});
    }

    public void log(String id, Object value1, Object value2, Object value3, Object value4, Object value5) {
        log(id, new Object[] {value1,value2,value3,value4,value5});
    }

    /**
     * Formats the record without logging it, so no level filtering applies. With compatMode false,
     * prepareMessage never returns null here.
     */
    public String getMessage(Formatter formatter, String id, Object[] args) {
        LogRecord lr=prepareMessage(id, args, false);
        return formatter.format(lr);
    }
    public String getMessage(String id, Object[] args) {
        return getMessage(LogFormatter.getLogFormatter(),id, args);
    }

    public String getMessage(String id) {
        return getMessage(id, new Object[] {});
    }

    public String getMessage(String id, Object value1) {
        return getMessage(id, new Object[] {value1} );
    }

    public String getMessage(String id, Object value1, Object value2) {
        return getMessage(id, new Object[] {value1,value2} );
    }

    public String getMessage(String id, Object value1, Object value2, Object value3) {
        return getMessage(id, new Object[] {value1,value2,value3} );
    }

    public String getMessage(String id, Object value1, Object value2, Object value3, Object value4) {
        return getMessage(id, new Object[] {value1,value2,value3,value4} );
    }

// -----------------
// Other Methods
// -----------------
    
    public boolean isDebugEnabled() {
    	return logger.isLoggable(Level.DEBUG);
    }

    public boolean isErrorEnabled() {
    	return logger.isLoggable(Level.ERROR);
    }

    /**
     * Unlike the other checks, this compares only the logger's own level and does not use
     * isLoggable, so it returns true when no own level is set, whatever the parents say.
     */
    public boolean isFatalEnabled() {
    	if (logger.getLevel()!=null)
    		return logger.getLevel().intValue() <= Level.FATAL.intValue();
    	else
    		return true;
    }

    public boolean isInfoEnabled() {
    	return logger.isLoggable(Level.INFO);
    }

    /**
     * Trace has no separate level; it is governed by DEBUG.
     */
    public boolean isTraceEnabled() {
        return isDebugEnabled();
    }    

    public boolean isWarnEnabled() {
    	return logger.isLoggable(Level.WARNING);
    }

    public void trace(Object msg) {
        log(Level.DEBUG, msg);
    }

    /**
     * With a null msg and a non-null e, the main log method synthesizes the message text from the
     * exception class.
     */
    public void trace(Object msg,Throwable e) {
        log(Level.DEBUG, null, msg, e);
    }

    public void debug(Object msg) {
        log(Level.DEBUG, msg);
    }

    public void debug(Object msg,Throwable e) {
        log(Level.DEBUG, null, msg, e);
    }

    public void info(Object msg) {
        log(Level.INFO, msg);
    }

    public void info(Object msg,Throwable e) {
        log(Level.INFO, null, msg, e);
    }

    public void warn(Object msg) {
        log(Level.WARNING, msg);
    }

    public void warn(Object msg,Throwable e) {
        log(Level.WARNING, null, msg, e);
    }

    public void error(Object msg) {
        log(Level.ERROR, msg);
    }

    public void error(Object msg,Throwable e) {
        log(Level.ERROR, null, msg, e);
    }

    public void fatal(Object msg) {
        log(Level.FATAL, msg);
    }

    public void fatal(Object msg,Throwable e) {
        log(Level.FATAL, null, msg, e);
    }

}
