/*
 * Severity levels that ILogger implementations map to output methods.
 */
package com.ec.upgrade.logging;

public enum  LogType {
    DEBUG, INFO, FATAL, ERROR, TRACE, WARN
}
