package com.siemens.dirxcommon.logging;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Logger;

/**
 * Holds the LogSupport instances by logger name, plus the formatter chosen when the class loads.
 */
public class LogSupportManager {


    public static final String ROOT = "siemens";

    public static final String COM_ROOT = "com.siemens";

    public static final String ATOS_ROOT = "net.atos.dirx";

    private static final LogSupportManager defaultLogSupportManager;
    
    private static Formatter formatter;
    
    static {
    
        // Switch off the builtin parent handlers of the root loggers.
        Logger logger = Logger.getLogger(ROOT);
        // Records under the three roots do not reach the JDK root logger's handlers, so only
        // handlers added through LogSupport.addHandler output them.
        logger.setUseParentHandlers(false);
        logger = Logger.getLogger(COM_ROOT);
        logger.setUseParentHandlers(false);
        logger = Logger.getLogger(ATOS_ROOT);
        logger.setUseParentHandlers(false);

        try {
            final String prefix = LogSupportManager.class.getPackage().getName();

            // The property named after this package plus ".formatter" selects the formatter class.
            // It needs a no-argument constructor and must extend Formatter; otherwise the stack
            // trace is printed and SimpleFormatter is used.
            String formatterName = System.getProperty(prefix + ".formatter", SimpleFormatter.class.getName());
            try {
                final Class<?> clz = Class.forName(formatterName);
                formatter = (Formatter) clz.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                // formatter will not be set
                ex.printStackTrace();
            }
            
            if (null == formatter) {
                formatter = new SimpleFormatter();
            }
        } catch (Exception ex) {
            // formatter will not be set
            ex.printStackTrace();
        }

        defaultLogSupportManager = new LogSupportManager();
    }
    
    private final Map<String, LogSupport> loggerInstances = new Hashtable<>();
    

    public static LogSupportManager getDefault() {
        return defaultLogSupportManager;
    }
    
    /**
     *
     * @return the formatter
     */
    public static Formatter getFormatter() {
        return formatter;
    }
    
    /**
     * Getter for root logger with hierarchy name: siemens.
     *
     * @deprecated  use getRootLoggers() to get all three rootloggers:
     *              siemens, com.siemens, and net.atos.dirx
     */
    @Deprecated
    public Logger getRootLogger() {
        return Logger.getLogger(ROOT);
    }

    /**
     * Getter for all root loggers:
     * siemens, com.siemens, and net.atos.dirx.
     *
     * @return Logger[] with all three root loggers
     */
    public Logger[] getRootLoggers() {
        // The order is fixed: getMinLevel reads index 0 as the ROOT logger. A new array is built
        // on each call.
        return new Logger[] {
            Logger.getLogger(ROOT),
            Logger.getLogger(COM_ROOT),
            Logger.getLogger(ATOS_ROOT)
        };
    }

    public void addLogSupport(final LogSupport logger) {
        // A second instance with the same name replaces the first in the map.
        loggerInstances.put(logger.getName(), logger);
    }
    
    public LogSupport getLogSupport(final String name) {
        return loggerInstances.get(name);
    }

    /**
     * Only instances registered so far are changed. Later ones get defaultLevel in their
     * constructor.
     */
    public void setLevel(final java.util.logging.Level level) {
        for (final LogSupport support: loggerInstances.values()) {
            support.setLevel(level);
        }
    }
}
