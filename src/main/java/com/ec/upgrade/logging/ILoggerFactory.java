/*
 * Builds an ILogger for a given class; LoggerFactory delegates here.
 */
package com.ec.upgrade.logging;

public interface ILoggerFactory {
    <T> ILogger create ( Class<T> classs );
}
