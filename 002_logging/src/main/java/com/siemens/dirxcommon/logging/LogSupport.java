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

/**
 * Wraps a java.util.logging Logger and adds the package's own levels, error codes and message ids
 * that are resolved from resource bundles. Instances are shared per logger name through
 * LogSupportManager.
 */
public class LogSupport {

    public static final PrintStream console = System.out;

    private static final int OFF = Level.OFF.intValue();

    public final Logger logger;

    // Default log level for loggers if not explicitly defined
    public static java.util.logging.Level defaultLevel = Level.DEBUG;

    /**
     * While true, each new instance sets its level in the constructor. After disableDefaultLevel,
     * new loggers keep a null level and inherit from their parents. The field is volatile so
     * threads that create loggers afterwards see the switch.
     */
    public static volatile boolean defaultLevelEnabled = true;

    private ResourceBundle bundle;

    protected LogSupport(final String name) {
        this(name, null);
    }

    /**
     * A level already set for this name is kept. Otherwise defaultLevel is forced, which overrides
     * inheritance from parent loggers. If defaultLevel is null, setLevel(null) leaves the logger
     * inheriting.
     */
    protected LogSupport(final String name, final ResourceBundle bundle) {
        logger = Logger.getLogger(name);
        if (defaultLevelEnabled) {
            // Try to determine the effective log level
            final Logger effectiveLogger = LogManager.getLogManager().getLogger(name);
            if (null != effectiveLogger && null != effectiveLogger.getLevel()) {
                logger.setLevel(effectiveLogger.getLevel());
            } else {
                logger.setLevel(defaultLevel);
            }
        }
        // When this is null, prepareMessage looks a bundle up lazily by logger name.
        this.bundle = bundle;
    }

    public static void disableDefaultLevel() {
        defaultLevelEnabled = false;
    }

    public static LogSupport forName(final Class<?> clazz) {
        return forName(clazz.getName(), null);
    }

    public static LogSupport forName(final String name) {
        return forName(name, null);
    }

    public static LogSupport forName(final Class<?> clazz, final ResourceBundle bundle) {
        return forName(clazz.getName(), bundle);
    }

    /**
     * Instances are cached by name. The bundle argument only counts on the first call for a name;
     * later calls return the cached instance with its original bundle.
     */
    public static LogSupport forName(final String name, final ResourceBundle bundle) {
        final LogSupportManager mgr = LogSupportManager.getDefault();
        LogSupport log = mgr.getLogSupport(name);
        if (null == log) {
            log = new LogSupport(name, bundle);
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

    public void setLevel(final java.util.logging.Level level) {
        logger.setLevel(level);
    }

    /**
     * Log the specified message using Level.MESSAGE, or a Throwable using Level.ERROR
     *
     * @param msg message to log
     */
    public void log(final Object msg) {
        final java.util.logging.Level level = msg instanceof Throwable ? Level.ERROR : Level.MESSAGE;
        log(level, msg);
    }

    public void log(java.util.logging.Level level, final Object msg) {
        if (msg instanceof Throwable) {
            log(level, null, null, (Throwable) msg);
        } else {
            log(level, null, msg, null);
        }
    }

    public void log(java.util.logging.Level level, final int errorCode, final Object msg) {
        if (msg instanceof Throwable) {
            log(level, new ErrorCode(errorCode), null, (Throwable) msg);
        } else {
            log(level, new ErrorCode(errorCode), msg, null);
        }
    }

    public void log(java.util.logging.Level level, final ErrorCode errorCode, final Object msg) {
        if (msg instanceof Throwable) {
            log(level, errorCode, null, (Throwable) msg);
        } else {
            log(level, errorCode, msg, null);
        }
    }

    public void log(java.util.logging.Level level, final ErrorCode errorCode, Object message, final Throwable e) {

        // Only a level set on this logger is checked here. With an inherited level the record is
        // built and Logger.log does the level check.
        if (null != logger.getLevel()) {
            final int logLevel = logger.getLevel().intValue();
            if (level.intValue() < logLevel || logLevel == OFF) {
                return;
            } else if (message == null && null == e) {
                return;
            }
        }

        if (null == message) {
            // A null message becomes a text naming the exception class and logger, or an empty
            // string without an exception, so createLogRecord can call toString.
            message = null != e ? "An Exception (" + e.getClass().getName() + ") occurred in " + logger.getName() : "";
        }

        logger.log(createLogRecord(level, errorCode, message, e));
    }

    /**
     * MessageFormat fills {0}, {1}, ... and treats single quotes as escapes, so a literal
     * apostrophe must be doubled. Example: "{0} of {1}" with 3 and 5 gives "3 of 5". A call with a
     * level and a single string binds to log(Level, Object), so that string is not formatted.
     */
    public void log(java.util.logging.Level level, final String format, final Object... args) {
        final String msg = MessageFormat.format(format, args);
        log(level, msg);
    }

    private LogRecord createLogRecord(final java.util.logging.Level level, final ErrorCode errorCode, final Object msg, final Throwable e) {
        // msg is never null here, because log replaces a null message first.
        final LogRecord logRecord = new LogRecord(level, msg.toString());

        if (null != e) {
            logRecord.setThrown(e);
        }
        // Setting the source class and method stops LogRecord from inferring the caller from the
        // stack. Handlers show the logger name and "log" instead.
        logRecord.setLoggerName(logger.getName());
        logRecord.setSourceClassName(logger.getName());
        logRecord.setSourceMethodName("log");

        // The error code travels as the record's only parameter, for formatters to read.
        if (null != errorCode) {
            logRecord.setParameters(new Object[]{errorCode});
        }

        return logRecord;
    }

    /**
     * The handler is attached to all three root loggers, not to this instance's logger, so it
     * receives records from every logger below them. If getHandler returns null, nothing happens.
     */
    public void addHandler(final HandlerSupport hdl) {
        final Handler aHandler = hdl.getHandler();
        if (null == aHandler) {
            return;
        }
        final Logger[] loggers = LogSupportManager.getDefault().getRootLoggers();
        for (final Logger aLogger: loggers) {
            aLogger.addHandler(aHandler);
        }

        aHandler.setFormatter(hdl.getFormatter());
        aHandler.setFilter(hdl.getFilter());
    }

    /**
     * Detaches from the same three roots that addHandler used.
     */
    public void removeHandler(final HandlerSupport hdl) {
        final Handler aHandler = hdl.getHandler();
        if (null == aHandler) {
            return;
        }
        final Logger[] loggers = LogSupportManager.getDefault().getRootLoggers();
        for (final Logger aLogger: loggers) {
            aLogger.removeHandler(aHandler);
        }
    }

    public java.util.logging.Level getMinLevel() {

        java.util.logging.Level minLevel = java.util.logging.Level.OFF;
        // With defaultLevel null, loggers inherit their levels, so the walk goes up through the
        // parents. It ends with OFF once a logger stops forwarding to parent handlers or the chain
        // ends.
        if (defaultLevel == null) {

            // Traverse all loggers including the inherited ones to determine
            // the minimal log level that passes above logger's handlers
            minLevel = logger.getLevel();
            Logger aLogger = logger;
            while (minLevel == null) {
                if (aLogger.getUseParentHandlers()) {
                    aLogger = aLogger.getParent();
                    if (aLogger != null) {
                        minLevel = aLogger.getLevel();
                    } else {
                        minLevel = java.util.logging.Level.OFF;
                    }
                } else {
                    minLevel = java.util.logging.Level.OFF;
                }
            }
        } else {

            // The minimal log level can be determined by comparing
            // the handlers of the root logger
            final Logger root = LogSupportManager.getDefault().getRootLoggers()[0];
            final Handler[] handlers = root.getHandlers();
            for (int i = 0; (null != handlers) && (i < handlers.length); i++) {
                // Statistics handlers are ignored
                if (handlers[i] instanceof StatisticsHandler) {
                    continue;
                }
                final java.util.logging.Level testLevel = handlers[i].getLevel();
                if (testLevel.intValue() < minLevel.intValue()) {
                    minLevel = testLevel;
                }
            }
        }

        return minLevel;
    }

    /**
     * Maps the minimum level to a verbosity number: 0 none, 1 ERROR, 2 WARNING, 5 MESSAGE, 9
     * DEBUG. Each later check that passes overwrites the result, so the last threshold met wins.
     */
    public int getMaxLoglevel() {
        int maxLevel = 0;

        final java.util.logging.Level minLevel = getMinLevel();
        if (minLevel.intValue() <= Level.ERROR.intValue()) {
            maxLevel = 1;
        }
        if (minLevel.intValue() <= Level.WARNING.intValue()) {
            maxLevel = 2;
        }
        if (minLevel.intValue() <= Level.MESSAGE.intValue()) {
            maxLevel = 5;
        }
        if (minLevel.intValue() <= Level.DEBUG.intValue()) {
            maxLevel = 9;
        }
        return maxLevel;
    }

    /**
     * The message is looked for in the accompanying resource bundle and logged.
     * The first three characters of the resource entry give the level of the
     * message (LOG, DBG, WAR, ERR or FTL).
     *
     * @param id message id
     * @param parameters object(s) to insert into the message
     */
    public void log(final String id, Object... parameters) {

        // A null record means the id was already logged as plain text in compact mode.
        final LogRecord lr = prepareMessage(id, true, parameters);
        if (null != lr) {
            logger.log(lr);
        }
    }

    public void log(final String id, final Throwable e, Object... parameters) {

        // When compact mode logs the id as plain text, this returns early and the exception is not
        // logged.
        final LogRecord logRecord = prepareMessage(id, true, parameters);
        if (null == logRecord) {
            return;
        }
        if (null != e) {
            logRecord.setThrown(e);
        }
        logger.log(logRecord);
    }

    /**
     * Preparation for recording the log message. It is found in the (existing)
     * resourcebundle (which can be set once for loggername and only earlier
     * for the instance). Compactmode is decided by the caller.
     *
     * @param id message id
     * @param parameters message parameters
     * @param compactMode true if compact mode is to be used
     * @return logrecord or null if the id has already been logged as plain message
     */
    private LogRecord prepareMessage(final String id, final boolean compactMode, Object... parameters) {
        LogRecord logRecord = null;
        final String loggerName = logger.getName();
        // Once found, the bundle stays in the field. While none is found, the lookup repeats on
        // every call.
        if (null == bundle) {
            bundle = ResourceManager.getDefault().getResource(loggerName);
        }

        String format = null;
        java.util.logging.Level level = null;
        String stringLevel = "???";
        StringBuilder params;

        if (null != bundle) {
            // retrieving level and message from resourcebundle
            try {
                format = bundle.getString(id);
                // An entry needs more than three characters, and its first three are the level
                // code. An entry of three characters or fewer leaves level null and is reported
                // with "???".
                if (format.length() > 3) {
                    stringLevel = format.substring(0, 3);
                    level = Level.getLevel(stringLevel);
                }
            } catch (final MissingResourceException e) {
                // format stays null and is reported below
            }
        }
        if (null == bundle || null == format || null == level) {
            // resource was found, but entry is faulty --- or neither resource nor entry found:
            params = new StringBuilder();
            // Example: parameters {7, "x"} give ", parameters=7,x". No parameters give an empty
            // string.
            for (int i = 0; i < parameters.length; i++) {
                if (i == 0) {
                    params = new StringBuilder(", parameters=" + parameters[i]);
                } else {
                    params.append(",").append(parameters[i]);
                }
            }

            if (null == bundle) {
                // In compact mode, an id without parameters is logged as plain MESSAGE text and
                // null is returned.
                if (parameters.length == 0 && compactMode) {
                    log(Level.MESSAGE, id);
                    return null;
                }
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Resource not found.");
            } else if (null == format) {
                // unknown message
                if (parameters.length == 0 && compactMode) {
                    log(Level.MESSAGE, id);
                    return null;
                }
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Message not found in the resource.");
            } else if (null == level) {
                logRecord = new LogRecord(Level.ERROR, "Cannot process message id=" + id + params + " for logger " + loggerName + ": Illegal value '" + stringLevel + "' of message level, should be LOG,DBG,WAR,ERR or FTL.");
            }
        } else { // everything is fine
            // The record message is the id. The bundle is attached so the formatter can resolve
            // the text and fill in the parameters.
            logRecord = new LogRecord(level, id);
            logRecord.setParameters(parameters);
            logRecord.setResourceBundle(bundle);
        }

        if (null != logRecord) {
            logRecord.setLoggerName(loggerName);
        }
        return logRecord;
    }

    /**
     *
     * @param id message id
     */
    public void log(final String id) {
        log(id, new Object[0]);
    }

    /**
     * @param id message id
     * @param arg1 message parameter
     */
    public void log(final String id, final Object arg1) {
        // This also catches log(id, exception): Java picks this fixed-arity method before the
        // varargs log(String, Throwable, Object...), so the exception becomes a message parameter,
        // not the thrown one.
        log(id, new Object[]{arg1});
    }
    /**
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     */
    public void log(final String id, final Object arg1, final Object arg2) {
        log(id, new Object[]{arg1, arg2});
    }

    /**
     *
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @param arg3 third message parameter
     */
    public void log(final String id, final Object arg1, final Object arg2, final Object arg3) {
        log(id, new Object[]{arg1, arg2, arg3});
    }

    /**
     *
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @param arg3 third message parameter
     * @param arg4 fourth message parameter
     */
    public void log(final String id, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        log(id, new Object[]{arg1, arg2, arg3, arg4});
    }

    /**
     *
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @param arg3 third message parameter
     * @param arg4 fourth message parameter
     * @param arg5 fifth message parameter
     */
    public void log(final String id, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        log(id, new Object[]{arg1, arg2, arg3, arg4, arg5});
    }

    /**
     *
     * @param formatter formatter for the message
     * @param id message id
     * @param args message parameters
     * @return formatted message
     */
    public String getMessage(final Formatter formatter, final String id, Object... args) {
        // compactMode false means a record is always returned, so the formatter never receives
        // null.
        final LogRecord lr = prepareMessage(id, false, args);
        return formatter.format(lr);
    }

    /**
     *
     * @param id message id
     * @param args message parameters
     * @return formatted message
     */
    public String getMessage(final String id, Object... args) {
        return getMessage(LogFormatter.getLogFormatter(), id, args);
    }

    /**
     *
     * @param id message id
     * @return formatted message
     */
    public String getMessage(final String id) {
        return getMessage(id, new Object[0]);
    }

    /**
     *
     * @param id message id
     * @param arg1 message parameter
     * @return formatted message
     */
    public String getMessage(final String id, final Object arg1) {
        return getMessage(id, new Object[]{arg1});
    }

    /**
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @return formatted message
     */
    public String getMessage(final String id, final Object arg1, final Object arg2) {
        return getMessage(id, new Object[]{arg1, arg2});
    }

    /**
     *
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @param arg3 third message parameter
     * @return formatted message
     */
    public String getMessage(final String id, final Object arg1, final Object arg2, final Object arg3) {
        return getMessage(id, new Object[]{arg1, arg2, arg3});
    }

    /**
     *
     * @param id message id
     * @param arg1 first message parameter
     * @param arg2 second message parameter
     * @param arg3 third message parameter
     * @param arg4 fourth message parameter
     * @return formatted message
     */
    public String getMessage(final String id, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        return getMessage(id, new Object[]{arg1, arg2, arg3, arg4});
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.DEBUG);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.ERROR);
    }

    public boolean isFatalEnabled() {
        // Unlike the other checks this skips isLoggable. With no level of its own it returns true,
        // whatever the parents allow.
        if (null != logger.getLevel()) {
            return logger.getLevel().intValue() <= Level.FATAL.intValue();
        }
        return true;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isTraceEnabled() {
        // trace logs at DEBUG, so both checks always agree.
        return isDebugEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    /**
     * Logs at <code>Level.DEBUG</code>
     * @param msg message to log
     */
    public void trace(final Object msg) {
        log(Level.DEBUG, msg);
    }

    public void trace(final Object msg, final Throwable e) {
        log(Level.DEBUG, null, msg, e);
    }

    public void debug(final Object msg) {
        log(Level.DEBUG, msg);
    }

    public void debug(final Object msg, final Throwable e) {
        log(Level.DEBUG, null, msg, e);
    }

    public void info(final Object msg) {
        log(Level.INFO, msg);
    }

    public void info(final Object msg, final Throwable e) {
        log(Level.INFO, null, msg, e);
    }

    public void warn(final Object msg) {
        log(Level.WARNING, msg);
    }

    public void warn(final Object msg, final Throwable e) {
        log(Level.WARNING, null, msg, e);
    }

    public void error(final Object msg) {
        log(Level.ERROR, msg);
    }

    public void error(final Object msg, final Throwable e) {
        log(Level.ERROR, null, msg, e);
    }

    public void fatal(final Object msg) {
        log(Level.FATAL, msg);
    }

    public void fatal(final Object msg, final Throwable e) {
        log(Level.FATAL, null, msg, e);
    }

}
