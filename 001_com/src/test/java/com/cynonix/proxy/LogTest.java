/*
 * Checks Log's level filter and its choice of print stream by class name, and the log4j bridge.
 * Out writes into the shared printed buffer, so the first test's assertions read what Log printed
 * through it.
 */
package com.cynonix.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogTest {
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** a print stream class that a user names in com.cynonix.proxy.log.class */
    public static class Out extends PrintStream {
        public Out() {
            // Autoflush puts every printed line into the buffer at once.
            super(printed, true);
        }
    }

    @Test
    public void levelFiltersAndTheNamedPrintStreamPrints() {
        Log.log.setPrintStreamFromString(Out.class.getName());
        // At level Error a warning is dropped and only the error line is printed.
        Log.log.setLevelFromString("Error");
        Log.warning("not shown");
        Log.error("shown");
        // Carriage returns are removed, so the check holds for any platform line separator.
        assertEquals("[ERROR] shown\n", printed.toString().replace("\r", ""));
        Log.log.setLevelFromString("D");
        Log.debug("debugging");
        assertTrue(printed.toString().contains("[DEBUG] debugging"));
    }

    @Test
    public void aClassThatIsNotAPrintStreamKeepsSystemOut() {
        PrintStream out = System.out;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // System.out is swapped to capture the complaint Log prints about the wrong class, and
        // restored in finally.
        System.setOut(new PrintStream(message, true));
        try {
            // Set first, so assertSame shows that a class which is not a PrintStream leaves this
            // stream in place.
            Log.log.out = out;
            Log.log.setPrintStreamFromString("java.lang.String");
            assertSame(out, Log.log.out);
            assertTrue(message.toString().contains("The class java.lang.String does not implement java.io.PrintStream"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void log4jLoggerLogsThroughLog4j() {
        StringWriter written = new StringWriter();
        // SimpleLayout prints "LEVEL - message", so WARNING maps to WARN and INFORMATION to INFO.
        Logger.getLogger("JProxy").addAppender(new WriterAppender(new SimpleLayout(), written));
        Log4jLogger.log("careful", Log.WARNING);
        Log4jLogger.log("noted", Log.INFORMATION);
        assertEquals("WARN - careful\nINFO - noted\n", written.toString().replace("\r", ""));
    }
}
