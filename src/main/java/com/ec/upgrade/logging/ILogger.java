/*
 * Logging contract: a level, a message, and optionally a throwable.
 */
package com.ec.upgrade.logging;

public interface ILogger {
    void log (LogType type, String message, Throwable ex );
    void log (LogType type, String message );
}
