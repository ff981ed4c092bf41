/*
 * Tests the logging handlers by attaching each one to a shared LogSupport, sending records through
 * it, detaching it and then checking what was written. The handlers covered are a single file,
 * rotating numbered files, warning and error counters, in-memory list and string handlers, a
 * filter on logger names, and a stream that splits lines across rotating files while echoing them
 * to standard output. Every expected line has the shape "TAG(STGnnn): text" followed by the
 * platform line separator.
 */
package com.siemens.dirxcommon.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Handler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlerTest {

    /**
     * The formatter ends each record with the platform separator, so expected text uses this value
     * instead of a bare "\n".
     */
    static final String NL = System.lineSeparator();

    final LogSupport log = LogSupport.forName("com.siemens.test.HandlerTest");

    @TempDir
    Path dir;

    @Test
    void logsIntoOneFile() throws Exception {
        final Path file = dir.resolve("one.log");
        // The handler is closed before the file is read, so the read sees the record after it has
        // been flushed.
        final FileHandlerSupport support = new FileHandlerSupport(file.toString());
        log.addHandler(support);
        log.warn("to the file");
        log.removeHandler(support);
        support.close();
        // warn produces the WAR tag with the default code STG700.
        assertEquals("WAR(STG700): to the file" + NL, Files.readString(file));
    }

    @Test
    void logsIntoRotatingFiles() throws Exception {
        // Two files are seeded before the handler is built: one has a numeric index and one has a
        // non-numeric middle part.
        Files.writeString(dir.resolve("trace.007.log"), "old");
        Files.writeString(dir.resolve("trace.old.log"), "kept");
        // Limit 2 with the final flag true: construction deleted trace.007.log but left
        // trace.old.log. Each file takes two records before the index advances, so "one" and "two"
        // go to 000 and "three" goes to 001.
        final LogFileHandlerSupport support = new LogFileHandlerSupport(dir.toFile(), "trace", 2, true);
        assertFalse(Files.exists(dir.resolve("trace.007.log")));
        assertTrue(Files.exists(dir.resolve("trace.old.log")));
        log.addHandler(support);
        log.log("one");
        assertEquals("LOG(STG200): one" + NL, Files.readString(dir.resolve("trace.000.log")));
        log.log("two");
        log.log("three");
        log.removeHandler(support);
        // The wrapped handler is closed directly through getHandler so that both files are
        // complete before they are read.
        support.getHandler().close();
        assertEquals("LOG(STG200): one" + NL + "LOG(STG200): two" + NL, Files.readString(dir.resolve("trace.000.log")));
        assertEquals("LOG(STG200): three" + NL, Files.readString(dir.resolve("trace.001.log")));
    }

    @Test
    void countsWarningsAndErrors() {
        final StatisticsHandlerSupport stats = new StatisticsHandlerSupport();
        log.addHandler(stats);
        log.log("info");
        log.warn("warning");
        log.error("error");
        // Counts: the info record is not counted, warn adds one warning, and both error and
        // log(Level.ERROR, 3, ...) add to errors, which gives 1 and 2.
        log.log(Level.ERROR, 3, "another error");
        log.removeHandler(stats);
        assertEquals(1, stats.getWarningCount());
        assertEquals(2, stats.getErrorCount());
        // clear resets both counters to zero.
        stats.clear();
        assertEquals(0, stats.getWarningCount());
        assertEquals(0, stats.getErrorCount());
    }

    @Test
    void keepsRecordsInMemory() {
        final ListHandler list = new ListHandler();
        final StringHandler string = new StringHandler();
        // Both supports accept every logger name through "*", so each handler sees both records.
        final HandlerSupport listSupport = support(list, new SimpleFilter(new String[] {"*"}));
        final HandlerSupport stringSupport = support(string, new SimpleFilter(new String[] {"*"}));
        log.log("first");
        log.log("second");
        log.removeHandler(listSupport);
        log.removeHandler(stringSupport);
        assertEquals(List.of("LOG(STG200): first" + NL, "LOG(STG200): second" + NL), list.getMessages());
        // StringHandler keeps only the latest formatted record, so "first" has been replaced by
        // "second".
        assertEquals("LOG(STG200): second" + NL, string.getMessage());
    }

    @Test
    void filtersRecordsByLoggerName() {
        final ListHandler list = new ListHandler();
        // The first array lists name patterns to include and the second lists patterns to exclude.
        // Shown matches an include pattern. SecretStore also matches an include pattern but is
        // dropped by "*.Secret*". The third logger matches neither include pattern. The net.*
        // logger is kept.
        final HandlerSupport support = support(list, new SimpleFilter(new String[] {"com.siemens.test.*", "net.*"},
                new String[] {"*.Secret*"}));
        LogSupport.forName("com.siemens.test.Shown").log("shown");
        LogSupport.forName("com.siemens.test.SecretStore").log("excluded");
        LogSupport.forName("com.siemens.other").log("not included");
        LogSupport.forName("net.atos.dirx.Shown").log("second pattern");
        log.removeHandler(support);
        assertEquals(List.of("LOG(STG200): shown" + NL, "LOG(STG200): second pattern" + NL), list.getMessages());
    }

    @Test
    void writesAStreamIntoRotatingFilesWithAConsoleEcho() throws Exception {
        // System.out is swapped because the stream echoes to it. The finally block restores it
        // even if the write throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        final String name = dir.resolve("stream").toString();
        // A limit of 2 lines per file puts "a" and "b" in stream.000.log and "c" in
        // stream.001.log. The bytes are copied as written, so "\n" is expected here rather than
        // NL.
        try (LogOutputStream stream = new LogOutputStream(name, 2, true)) {
            stream.write("a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
        }
        assertEquals("a\nb\n", Files.readString(Path.of(name + ".000.log")));
        assertEquals("c\n", Files.readString(Path.of(name + ".001.log")));
        assertEquals("a\nb\nc\n", console.toString());
    }

    /**
     * Wraps the handler, gives it the standard formatter and the supplied filter, and attaches it
     * to log. The caller must remove the returned support.
     */
    private HandlerSupport support(final Handler handler, final SimpleFilter filter) {
        final HandlerSupport support = new HandlerSupport(handler);
        support.setFormatter(new LogFormatter());
        support.setFilter(filter);
        log.addHandler(support);
        return support;
    }
}
