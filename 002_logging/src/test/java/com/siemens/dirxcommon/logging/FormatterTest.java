/*
 * Checks the exact output of each logging formatter for a plain record and for a record whose
 * message id is looked up in a test resource bundle with two parameters. MultiValueFormatter
 * numbers its lines per instance until clear is called. The second test shows that the default
 * formatter is SimpleFormatter, and that a copy of LogSupportManager loaded with the system
 * property set returns the named formatter instead.
 */
package com.siemens.dirxcommon.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class FormatterTest {

    static final String NL = System.lineSeparator();
    static final String PROPERTY = "com.siemens.dirxcommon.logging.formatter";

    private static LogRecord record(final String id, final Object... parameters) {
        // Level is the logging package's own class, not java.util.logging.Level, which is not
        // imported.
        final LogRecord record = new LogRecord(Level.ERROR, id);
        record.setParameters(parameters);
        record.setResourceBundle(ResourceBundle.getBundle("com.siemens.test"));
        return record;
    }

    @Test
    void formatsOneRecordInEachFormat() {
        final LogRecord plain = new LogRecord(Level.MESSAGE, "text");
        final LogRecord fromBundle = record("ERR_DISK", "C:", 95);

        final SimpleFormatter simple = new SimpleFormatter();
        assertEquals("LOG(STG200): text" + NL, simple.format(plain));
        assertEquals("ERR(STG800): Disk C: is full at 95%." + NL, simple.format(fromBundle));
        // The pattern is a quoted literal, so the date part is always the fixed text "stamp " and
        // the expected output stays the same on every run.
        simple.setDateFormat("'stamp' ");
        assertEquals("'stamp' ", simple.getDateFormat());
        assertEquals("LOG(STG200): stamp text" + NL, simple.format(plain));

        assertEquals("ERR(TST012): Disk C: is full at 95%." + NL, new LogFormatter().format(fromBundle));
        assertEquals("LOG(STG200): text" + NL, new LogFormatter().format(plain));
        assertEquals("Disk C: is full at 95%.", new MsgFormatter().format(fromBundle));

        final MultiValueFormatter counting = new MultiValueFormatter();
        // The counter belongs to the instance, starts at 001 and is padded with zeros to three
        // digits. clear sets it back so the next line is 001 again.
        assertEquals("001 LOG(STG200): text" + NL, counting.format(plain));
        assertEquals("002 ERR(TST012): Disk C: is full at 95%." + NL, counting.format(fromBundle));
        counting.clear();
        assertEquals("001 LOG(STG200): text" + NL, counting.format(plain));
        final String stamped = new MultiValueFormatter(true).format(plain);
        // The timestamp is checked only for its shape, yyyy-MM-dd/HH:mm:ss, because its value
        // changes from run to run.
        assertTrue(stamped.matches("001 \\d{4}-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d LOG\\(STG200\\): text" + NL), stamped);
    }

    @Test
    void theSystemPropertyChoosesTheDefaultFormatter() throws Exception {
        assertEquals(SimpleFormatter.class, LogSupportManager.getFormatter().getClass());
        final URL classes = LogSupportManager.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty(PROPERTY, MsgFormatter.class.getName());
        // With a null parent, the loader sees only the logging classes and the JDK, so
        // LogSupportManager is loaded anew with the property set. The formatter is then compared
        // by class name, because its Class object comes from the other loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            final Formatter formatter = (Formatter) loader.loadClass(LogSupportManager.class.getName())
                    .getMethod("getFormatter").invoke(null);
            assertEquals(MsgFormatter.class.getName(), formatter.getClass().getName());
        } finally {
            // The property is cleared in finally so that later code gets SimpleFormatter again.
            System.clearProperty(PROPERTY);
        }
    }
}
