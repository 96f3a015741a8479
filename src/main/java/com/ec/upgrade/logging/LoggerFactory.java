/*
 * Static entry point for ILogger instances. getLogger delegates to a replaceable factory, which
 * starts as FileLoggerFactory, and falls back to the nested console factory when that factory is
 * null; DefaultLogger writes timestamped lines to standard output.
 */
package com.ec.upgrade.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LoggerFactory {

    /**
     * Replaced through setFactory; loggers obtained earlier, such as those already held in fields,
     * keep the backend they were created with.
     */
    private static ILoggerFactory factory          = new FileLoggerFactory();
    private static ILoggerFactory defaultfactory   = new DefaultLoggerFactory();

    public static <T> ILogger getLogger ( Class<T> classs ) {
        if ( factory == null ) {
            return defaultfactory.create(classs);
        }
        return factory.create(classs);
    }

    public static ILoggerFactory getFactory() {
        return factory;
    }

    public static void setFactory ( ILoggerFactory factory ) {
        LoggerFactory.factory = factory;
    }

    public static class DefaultLogger<T> implements ILogger  {
        private static SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private Class<T>                 classs;

        public DefaultLogger ( Class<T> classs ) {
            this.classs =  classs;
        }

        public void log (LogType type, String message ) {
            System.out.println(String.format("%s    %s\t    %s", formatter.format(new Date()), type.toString(), message));
        }
        /**
         * Prints two lines with the same timestamp format: the message, then the throwable's
         * toString, with no stack trace.
         */
        public void log (LogType type, String message, Throwable ex ) {
            System.out.println(String.format("%s    %s    %s", formatter.format(new Date()), type.toString(), message));
            System.out.println(String.format("%s    %s    %s", formatter.format(new Date()), type.toString(), ex));
        }
    }

    public static class DefaultLoggerFactory implements ILoggerFactory {
        public <T> ILogger create ( Class<T> classs ) {
            return new DefaultLogger<T>(classs);
        }
    }
}
