package com.siemens.dirxcommon.logging;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.LogRecord;

/**
 * MultiValueFormatter adds a running number to
 * each message with optional date-time stamp.
 */

public class MultiValueFormatter extends LogFormatter {


    /**
     * counts the messages
     */
    private long counter = 0;

    /**
     * the timestamp is added if set true
     */
    private boolean addTimestamp = false;

    public MultiValueFormatter() {
    }

    public MultiValueFormatter(final boolean doAddTimestamp) {
        this();
        this.addTimestamp = doAddTimestamp;
    }

    /**
     * formats given LogRecord to include counter and optional time/date stamp
     *
     * @param logRecord org. message
     * @return preformatted message
     */
    @Override
    public String format(final LogRecord logRecord) {
        // Counting happens before formatting, so the first record gets "001", and clear restarts
        // numbering at "001". Numbers are padded to at least three digits: 7 gives "007", 42 gives
        // "042", 1234 gives "1234".
        counter++;
        final String strCount;

        if (counter < 10) {
            strCount = "00" + counter;
        } else if (counter < 100) {
            strCount = "0" + counter;
        } else {
            strCount = String.valueOf(counter);
        }

        if (addTimestamp) {
            // With a timestamp the output is the count, the timestamp and the formatted record,
            // separated by single spaces.
            return strCount + " " + getTimeStamp() + " " + super.format(logRecord);
        } else {
            return strCount + " " + super.format(logRecord);
        }
    }

    /**
     * computes the current time/date
     *
     * @return Timestamp in printable form (1234-02-01/23:59:59)
     */
    @Override
    protected String getTimeStamp() {

        // Uses local time in the default time zone. Every field except the year is zero-padded to
        // two digits, and the hour runs from 0 to 23, e.g. "09:05:03".
        final GregorianCalendar today = new GregorianCalendar();
        final String y = String.valueOf(today.get(Calendar.YEAR));

        int month = today.get(Calendar.MONTH);
        month++;                                    // months are zero-based
        final String mo;
        if (month < 10) {
            mo = "0" + month;
        } else {
            mo = Integer.toString(month);
        }

        final int day = today.get(Calendar.DATE);
        final String d;
        if (day < 10) {
            d = "0" + day;
        } else {
            d = Integer.toString(day);
        }

        final int hours = today.get(Calendar.HOUR_OF_DAY);
        final String h;
        if (hours < 10) {
            h = "0" + hours;
        } else {
            h = Integer.toString(hours);
        }

        final int minutes = today.get(Calendar.MINUTE);
        final String mi;
        if (minutes < 10) {
            mi = "0" + minutes;
        } else {
            mi = Integer.toString(minutes);
        }

        final int sec = today.get(Calendar.SECOND);
        final String s;
        if (sec < 10) {
            s = "0" + sec;
        } else {
            s = Integer.toString(sec);
        }

        return y + "-" + mo + "-" + d + "/" + h + ":" + mi + ":" + s;
    }

    /**
     * allows to reset the message counter
     */
    public void clear() {
        counter = 0;
    }
}
