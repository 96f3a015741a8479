/*
 * Creates log4j-backed FileLogger instances bound to the requested class.
 */
package com.ec.upgrade.logging;

public class FileLoggerFactory implements ILoggerFactory {
    public <T> ILogger create ( Class<T> classs ) {
        return new FileLogger<T>(classs);
    }
}
