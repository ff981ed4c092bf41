package com.siemens.dirxcommon.logging;

/**
 * A numeric error code that travels as a log record's parameter; SimpleFormatter prints it.
 */
public class ErrorCode {

    private final int code;

    public ErrorCode(final int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
