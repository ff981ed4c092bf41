/*
 * Decides whether a log record passes by matching its logger name against include patterns and
 * then exclude patterns. Both sets of patterns are built from strings in which each '*' becomes
 * the regex '.*'. A record passes only when some include pattern matches the whole name and no
 * exclude pattern does. The patterns are recompiled whenever a setter is called.
 */
package com.siemens.dirxcommon.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter log records based on their logger name
 */
public class SimpleFilter implements Filter {
    private String[] filter;
    /**
     * Compiled in the same order as filter, so index i holds the regex for filter[i].
     */
    private Pattern[] pattern;
    private String[] excludeFilter = null;
    private Pattern[] excludePattern = null;

    public SimpleFilter(final String[] filter) {
        setFilter(filter);
    }

    public SimpleFilter(final String[] filter, final String[] excludeFilter) {
        setFilter(filter);
        setExcludeFilter(excludeFilter);
    }

    public String[] getFilter() {
        return filter;
    }

    public void setFilter(final String[] filter) {
        this.filter = filter;
        if (null == filter) {
            this.pattern = null;
        } else {
            this.pattern = new Pattern[filter.length];

            for (int i = 0; i < filter.length; i++) {
                final char[] chars = new char[filter[i].length()];
                filter[i].getChars(0, filter[i].length(), chars, 0);
                final StringBuffer buffer = new StringBuffer(filter[i].length() + 5);
                for (final char aChar : chars) {
                    if (aChar == '*') {
                        buffer.append(".*");
                    } else {
                        buffer.append(aChar);
                    }
                }
                // Other characters go into the regex unchanged, so a '.' in a filter matches any
                // character; "com.*" compiles to "com..*", which matches both "com.x" and "comX".
                pattern[i] = Pattern.compile(buffer.toString());
            }
        }
    }

    public String[] getExcludeFilter() {
        return excludeFilter;
    }

    public void setExcludeFilter(final String[] filter) {
        this.excludeFilter = filter;
        if (null == filter) {
            this.excludePattern = null;
        } else {
            this.excludePattern= new Pattern[filter.length];

            for (int i = 0; i < filter.length; i++) {
                final char[] chars = new char[filter[i].length()];
                filter[i].getChars(0, filter[i].length(), chars, 0);
                final StringBuffer buffer = new StringBuffer(filter[i].length() + 5);
                for (final char aChar : chars) {
                    if (aChar == '*') {
                        buffer.append(".*");
                    } else {
                        buffer.append(aChar);
                    }
                }
                // Same conversion as setFilter, kept in a separate array so the include and
                // exclude lists can be changed independently.
                excludePattern[i] = Pattern.compile(buffer.toString());
            }
        }
    }

    @Override
    public boolean isLoggable(final LogRecord logRecord) {
        // With no include list nothing passes, so a filter built with a null include array rejects
        // every record.
        if (filter == null) {
            return false;
        }
        final String name = logRecord.getLoggerName();
        if (name == null) {
            return false;
        }
        boolean result = false;
        // Stops at the first include pattern that matches; matches() requires the whole name to
        // match, not just a substring.
        for (int i = 0; i < pattern.length && !result; i++) {
            final Pattern aPattern = pattern[i];
            final Matcher matcher = aPattern.matcher(name);
            result = matcher.matches();
        }

        // Exclusion is checked only for names already included, and any matching exclude pattern
        // rejects the record.
        if ((excludeFilter != null) && result) {
            for (int j = 0; j < excludePattern.length && result; j++) {
                final Pattern anExcludePattern = excludePattern[j];
                final Matcher matcher1 = anExcludePattern.matcher(name);
                if (matcher1.matches()) {
                    result = false;
                }
            }
        }
        return result;
    }
}
