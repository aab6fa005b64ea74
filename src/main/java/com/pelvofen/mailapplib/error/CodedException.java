/*
 * Checked exception carrying an ErrorInfo built from an integer code and message; the Exception
 * message is taken from that ErrorInfo, and an optional cause can be attached.
 */
package com.pelvofen.mailapplib.error;

class CodedException extends Exception {
    private final ErrorInfo info;

    private CodedException(ErrorInfo info) {
        this(info, null);
    }

    public CodedException(int Code, String msg) {
        this(new ErrorInfo(Code, msg));
    }

    private CodedException(ErrorInfo info, Exception ex) {
        super(info.getMessage(), ex);
        this.info = info;
    }

    public CodedException(int Code, String msg, Exception ex) {
        this(new ErrorInfo(Code, msg), ex);
    }

    public ErrorInfo getInfo() {
        return info;
    }
}
