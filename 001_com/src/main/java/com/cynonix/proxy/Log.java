/*
 * Gives the whole program one logger: the static helpers write through the single shared instance,
 * using its level threshold and output stream. Lower numbers mean more severe messages, and a
 * message is printed when its level is at most the threshold.
 */
package com.cynonix.proxy;

import java.io.PrintStream;

public class Log {
    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFORMATION = 3;
    public static final int DEBUG = 4;
    public static final int NONE = 100;

    /**
     * Configuration methods are instance methods, so settings must be made on this shared instance
     * to affect the static helpers.
     */
    public static Log log = new Log();
    public int logLevel = Log.INFORMATION;
    public PrintStream out = System.out;

    public void setPrintStreamFromString(String outStr) {
        if((outStr == null) || (outStr.trim().length() == 0))  {
            return;
        }
        outStr = outStr.trim();
        try {
            // The named class must be a PrintStream subtype with a public no-argument constructor;
            // on any failure a notice goes to System.out and the current stream is kept.
            Class cl = Class.forName(outStr);
            if(!PrintStream.class.isAssignableFrom(cl)) {
                System.out.println("Log PrintStream was not created. The class " + outStr + " does not implement java.io.PrintStream. Default will be used: System.out ");
                return;
            }
            out = (PrintStream)cl.newInstance();
        }catch(Exception e) {
            System.out.println("Log PrintStream was not created. Default will be used: System.out " + e.getMessage());
        }
    }

    public static boolean isEnable(int userLevel) {
        // With the default INFORMATION (3), DEBUG (4) is disabled while WARNING (2) is enabled.
        return (userLevel <= log.logLevel);
    }

    public static void log(String msg, int userLevel) {
        if(userLevel <= log.logLevel) {
            log.out.println(msg);
        }
    }

    public void setLevelFromString(String levelStr) {
        if(levelStr == null || levelStr.trim().length() == 0) {
            levelStr = "I";
        }
        // Only the first letter counts, case-insensitively: "debug" and "D" both give DEBUG. A
        // blank value gives INFORMATION, and an unrecognised letter leaves the level unchanged.
        levelStr = levelStr.trim().substring(0, 1).toUpperCase();
        if(levelStr.equals("F")) {
            logLevel = FATAL;
        }else if(levelStr.equals("E")) {
            logLevel = ERROR;
        }else if(levelStr.equals("W")) {
            logLevel = WARNING;
        }else if(levelStr.equals("I")) {
            logLevel = INFORMATION;
        }else if(levelStr.equals("D")) {
            logLevel = DEBUG;
        }
    }

    public static void fatal(String s) {
        Log.log("[FATAL] " + s, FATAL);
    }

    public static void error(String s) {
        Log.log("[ERROR] " + s, ERROR);
    }

    public static void warning(String s) {
        Log.log("[WARNING] " + s, WARNING);
    }

    public static void info(String s) {
        Log.log("[INFO] " + s, INFORMATION);
    }

    public static void debug(String s) {
        Log.log("[DEBUG] " + s, DEBUG);
    }

}
