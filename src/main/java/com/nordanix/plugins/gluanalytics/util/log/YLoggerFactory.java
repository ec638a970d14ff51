/*
 * Gives each class a YLogger tagged with the class's simple name.
 */
package com.nordanix.plugins.gluanalytics.util.log;

public class YLoggerFactory {
    public static YLogger getLogger(final Class<?> clazz) {
        return new YLogger(clazz.getSimpleName());
    }
}
