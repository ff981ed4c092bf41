package com.siemens.dirxcommon.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.LogRecord;

/**
 * The MsgFormatter adds an alternative format to SimpleFormatter.
 * If a record comes with a ResourceBundle, the formatted message text after
 * its second colon is used, without line breaks.
 * In situations where this is not possible, the SimpleFormatter output
 * is used.
 */

public class MsgFormatter extends SimpleFormatter {

    private final String lineSeparator = System.lineSeparator();

    @Override
    public String format(final LogRecord logRecord) {

        final StringBuffer sb = new StringBuffer();
        final ResourceBundle bundle = logRecord.getResourceBundle();
        final Object[] params = logRecord.getParameters();

        if (null == bundle) {
            return super.format(logRecord);
        }

        // The record message is the bundle key. A key missing from the bundle throws
        // MissingResourceException.
        final String format = bundle.getString(logRecord.getMessage());
        final String message = params != null ? MessageFormat.format(format, params) : format;

        final int capacity = message.length() + 10;
        sb.ensureCapacity(capacity);

        // The message text follows the second colon
        int pos1 = message.indexOf(":");
        int pos2 = message.indexOf(":", pos1 + 1);
        if (pos1 > 0 && pos2 > 0) {
            sb.append(message.substring(pos2 + 1));
            // Remove internal line breaks
            for (int pos = sb.indexOf(lineSeparator); pos >= 0; pos = sb.indexOf(lineSeparator)) {
                sb.replace(pos, pos + lineSeparator.length(), "");
            }
            // After the platform separator is removed, lone "\n" characters are removed too, so
            // bare newlines vanish even where the separator is "\r\n".
            for (int pos = sb.indexOf("\n"); pos >= 0; pos = sb.indexOf("\n")) {
                sb.replace(pos, pos + 1, "");
            }

            return sb.toString();
        } else {
            // Use standard format instead
            return super.format(logRecord);
        }
    }
}
