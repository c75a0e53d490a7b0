/*
 * Sends messages to the log4j category "JProxy", mapping the inherited DEBUG, WARNING, INFORMATION
 * and ERROR levels to log4j priorities.
 */
package com.cynonix.proxy;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class Log4jLogger extends Log {

    /**
     * log4j category.
     */
    static Category cat = Category.getInstance("JProxy");

    public static void log(String message, int userLevel) {
        // Any level that matches none of the four checks below is logged as FATAL.
        Priority p = Priority.FATAL;

        if (userLevel == DEBUG) {
            p = Priority.DEBUG;   
        } else if (userLevel == WARNING) {
            p = Priority.WARN;
        } else if (userLevel == INFORMATION) {
            p = Priority.INFO;
        } else if (userLevel == ERROR) {
            p = Priority.ERROR; 
        }

        cat.log(p, message);
    }
}
