/*
 * Tests LogSupport itself through an in-memory list handler that is attached before each test and
 * removed after it. The tests cover console output, explicit error codes, messages looked up by id
 * from a registered resource, exception stack traces, level lookup and level clamping. Two tests
 * change global state: the manager's level and the default-level flag. Each restores that state in
 * a finally block so other tests keep the DEBUG default.
 */
package com.siemens.dirxcommon.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogSupportTest {

    static final String NL = System.lineSeparator();
    static final String NAME = "com.siemens.test.LogSupportTest";

    /**
     * JUnit creates a new instance for each test method by default, so list starts empty in every
     * test.
     */
    final LogSupport log = LogSupport.forName(NAME);
    final ListHandler list = new ListHandler();
    final HandlerSupport support = new HandlerSupport(list);

    @BeforeAll
    static void addBundle() {
        // Registers the test resource once for the class, so this logger resolves ids such as
        // ERR_DISK. A logger in another package finds no resource.
        ResourceManager.getDefault().addResource("com.siemens.test");
    }

    @BeforeEach
    void attach() {
        // Each test gets a fresh formatter and an accept-all filter. detach removes the support
        // again, so handlers do not pile up on the shared logger name.
        support.setFormatter(new LogFormatter());
        support.setFilter(new SimpleFilter(new String[] {"*"}));
        log.addHandler(support);
    }

    @AfterEach
    void detach() {
        log.removeHandler(support);
    }

    @Test
    void logsPlainMessagesToTheConsole() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The console handler is constructed while System.out is redirected. Records logged after
        // the stream is restored still land in buffer, which shows the handler keeps the stream it
        // found at construction.
        System.setOut(new PrintStream(buffer, true));
        final HandlerSupport console;
        try {
            console = new ConsoleHandlerSupport();
        } finally {
            System.setOut(out);
        }
        log.addHandler(console);
        log.log("plain");
        log.log(Level.WARNING, "warned");
        // The {0} and {1} placeholders are filled from the arguments, which gives "3 of 5".
        log.log(Level.MESSAGE, "{0} of {1}", 3, 5);
        log.trace("traced");
        log.fatal("fatal");
        log.removeHandler(console);
        // trace maps to DBG with code STG100, and fatal is written as ERR with code STG800 rather
        // than a separate tag.
        assertEquals("LOG(STG200): plain" + NL + "WAR(STG700): warned" + NL + "LOG(STG200): 3 of 5" + NL
                + "DBG(STG100): traced" + NL + "ERR(STG800): fatal" + NL, buffer.toString());
    }

    @Test
    void logsWithAnErrorCode() {
        // An explicit code replaces the default number: 42 gives STG42, and ErrorCode(7) gives
        // STG7.
        log.log(Level.ERROR, 42, "disk full");
        log.log(Level.WARNING, new ErrorCode(7), "almost full");
        assertEquals(List.of("ERR(STG42): disk full" + NL, "WAR(STG7): almost full" + NL), list.getMessages());
    }

    @Test
    void logsAndFetchesTextsByMessageId() {
        // ERR_DISK is found and formatted with its parameters. UNKNOWN_ID with a parameter becomes
        // an error record. UNKNOWN_ID alone is logged as plain text at LOG. The entry for
        // BAD_LEVEL carries an invalid level.
        log.log("ERR_DISK", "C:", 95);
        log.log("UNKNOWN_ID", 7);
        log.log("UNKNOWN_ID");
        log.log("BAD_LEVEL");
        assertEquals(List.of("ERR(TST012): Disk C: is full at 95%." + NL,
                "ERR(STG800): Cannot process message id=UNKNOWN_ID, parameters=7 for logger " + NAME
                        + ": Message not found in the resource." + NL,
                "LOG(STG200): UNKNOWN_ID" + NL,
                "ERR(STG800): Cannot process message id=BAD_LEVEL for logger " + NAME
                        + ": Illegal value '???' of message level, should be LOG,DBG,WAR,ERR or FTL." + NL),
                list.getMessages());
        // getMessage returns the same formatted text that logging would produce, without adding a
        // record to the list.
        assertEquals("ERR(TST012): Disk D: is full at 5%." + NL, log.getMessage("ERR_DISK", "D:", 5));
        assertEquals("ERR(STG800): Cannot process message id=UNKNOWN_ID for logger " + NAME
                + ": Message not found in the resource." + NL, log.getMessage("UNKNOWN_ID"));

        final LogSupport other = LogSupport.forName("net.atos.dirx.NoBundle");
        other.log("NO_BUNDLE", 1);
        // The logger without a resource produces the fifth record, at index 4, and reports
        // "Resource not found".
        assertEquals("ERR(STG800): Cannot process message id=NO_BUNDLE, parameters=1 for logger net.atos.dirx.NoBundle"
                + ": Resource not found." + NL, list.getMessages().get(4));
        assertTrue(other.getMessage("NO_BUNDLE").endsWith(": Resource not found." + NL));
    }

    @Test
    void logsExceptionsWithTheirStackTrace() {
        final Exception ex = new IllegalStateException("broken");
        log.log(ex);
        log.error("failed", ex);
        log.log("ERR_DISK", ex, new Object[] {"E:", 1});
        final List<String> messages = list.getMessages();
        assertEquals(3, messages.size());
        // The stack trace starts on a new line with the exception's toString, followed by
        // tab-indented "at" frames.
        final String trace = NL + "java.lang.IllegalStateException: broken" + NL + "\tat ";
        // Logging only the exception produces a message that names the exception class and the
        // logger.
        assertTrue(messages.get(0).startsWith("ERR(STG800): An Exception (java.lang.IllegalStateException) occurred in "
                + NAME + trace));
        assertTrue(messages.get(1).startsWith("ERR(STG800): failed" + trace));
        assertTrue(messages.get(2).startsWith("ERR(TST012): Disk E: is full at 1%." + trace));
    }

    @Test
    void removesAHandler() {
        // Once the support is removed, the logger no longer reaches the list handler.
        log.removeHandler(support);
        log.log("gone");
        assertTrue(list.getMessages().isEmpty());
    }

    @Test
    void levels() {
        assertSame(Level.INFO, Level.getLevel("LOG"));
        assertSame(Level.INFO, Level.getLevel("INF"));
        assertSame(Level.WARNING, Level.getLevel("WAR"));
        assertSame(Level.SEVERE, Level.getLevel("ERR"));
        assertSame(Level.SEVERE, Level.getLevel("FTL"));
        // Tag lookup is case-sensitive: "inf" matches no tag and yields FINEST.
        assertSame(Level.FINEST, Level.getLevel("inf"));

        // Each pair is {handler level, expected maximum}. Values round down to 0, 1, 2, 5 or 9,
        // for example 4 to 2, 8 to 5 and 12 to 9, and -1 is raised to 0.
        final int[][] levels = {{-1, 0}, {0, 0}, {1, 1}, {2, 2}, {4, 2}, {5, 5}, {8, 5}, {9, 9}, {12, 9}};
        for (final int[] level : levels) {
            support.setLogLevel(level[0]);
            assertEquals(level[1], log.getMaxLoglevel(), "handler level " + level[0]);
        }

        assertSame(Level.DEBUG, log.getLevel());
        // The manager's level applies to this logger, so at WARNING the info and trace checks are
        // false and "dropped" is never recorded.
        LogSupportManager.getDefault().setLevel(Level.WARNING);
        try {
            assertFalse(log.isInfoEnabled());
            assertFalse(log.isTraceEnabled());
            assertTrue(log.isWarnEnabled());
            assertTrue(log.isErrorEnabled());
            assertTrue(log.isFatalEnabled());
            log.log("dropped");
            log.warn("kept");
            assertEquals(List.of("WAR(STG700): kept" + NL), list.getMessages());
        } finally {
            LogSupportManager.getDefault().setLevel(Level.DEBUG);
        }

        // With the default level disabled, a newly created logger reports a null level. The
        // finally block sets the flag back for later tests.
        LogSupport.disableDefaultLevel();
        try {
            assertNull(LogSupport.forName("com.siemens.test.Inheriting").getLevel());
        } finally {
            LogSupport.defaultLevelEnabled = true;
        }
    }
}
