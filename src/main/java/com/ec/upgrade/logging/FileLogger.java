/*
 * Adapts a log4j Logger to ILogger: the constructor binds a log4j logger named after the given
 * class, and each log call forwards the message, with an optional throwable, to the log4j method
 * for the LogType.
 */
package com.ec.upgrade.logging;

import org.apache.log4j.Logger;

public class FileLogger<T> implements ILogger  {
    private Logger file = null;

    public FileLogger ( Class<T> classs ) {
        file     = Logger.getLogger(classs);
    }

    /**
     * Each LogType goes to the log4j method of the same name; a null type matches no branch, so
     * nothing is logged.
     */
    public void log (LogType type, String message ) {
        if ( type == LogType.INFO ) { file.info(message); } else
        if ( type == LogType.DEBUG ) { file.debug(message); } else
        if ( type == LogType.TRACE ) { file.trace(message); } else
        if ( type == LogType.WARN ) { file.warn(message); } else
        if ( type == LogType.ERROR ) { file.error(message); } else
        if ( type == LogType.FATAL ) { file.fatal(message); }
    }
    public void log (LogType type, String message, Throwable ex ) {
        if ( type == LogType.INFO ) { file.info(message, ex); } else
        if ( type == LogType.DEBUG ) { file.debug(message, ex); } else
        if ( type == LogType.TRACE ) { file.trace(message, ex); } else
        if ( type == LogType.WARN ) { file.warn(message, ex); } else
        if ( type == LogType.ERROR ) { file.error(message, ex); } else
        if ( type == LogType.FATAL ) { file.fatal(message, ex); }
    }
}
