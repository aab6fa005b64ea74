package com.pelvofen.mailapplib.error;

// An error code with its message, as CodedException carries it.
class ErrorInfo {
    final int code;
    private final String message;

    ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
