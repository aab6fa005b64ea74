/*
 * Logging contract: plain messages, key-value pairs, warnings, errors and debug text.
 */
package com.alvanex;

public interface Logger {
    void log(String message);
    void log(String key, String value);
    void warn(String message);
    void error(String message);
    void debug(String message);
}
