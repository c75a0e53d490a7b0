/*
 * Exercises the EJB sample clients through the tunnel against OpenEJB: the session client, the
 * performance client in this JVM and in separate JVMs for its argument errors, and the applet's
 * test button. The class-wide setup sets the naming properties and captures System.out and
 * System.err once, so every test reads one growing buffer.
 */
package com.cynonix.samples.ejb.test;

import static org.junit.Assert.*;

import com.cynonix.proxy.TunnelServer;
import com.cynonix.samples.Output;

import java.awt.Component;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

public class EjbSampleTest {

    /** the servlet's side binds the bean under its name; the client names OpenEJB for the remote context */
    @BeforeClass
    public static void openEjb() throws Exception {
        // OpenEJB then binds each bean under its bare EJB name.
        System.setProperty("openejb.jndiname.format", "{ejbName}");
        System.setProperty("java.naming.provider.url", TunnelServer.url());
        System.setProperty("com.cynonix.proxy.initial", "org.apache.openejb.client.LocalInitialContextFactory");
        Output.capture();
    }

    @Test
    public void sessionClientPrintsTheServerTime() throws Exception {
        SessionClient.main(new String[0]);
        assertTrue(Output.text(), Output.text().contains("<<<<<< Server Time: "));
    }

    @Test
    public void performanceClientPrintsItsSummary() throws Exception {
        // The numbers are read as loops, bytes and threads, and 3 × 100 × 2 is the 600 checked
        // below.
        PerformanceClient.main(new String[] {"-Djava.naming.factory.initial=com.cynonix.proxy.NamingContextFactory", "3", "100", "2"});
        assertTrue(Output.text(), Output.text().contains("Test executed seccessfully. No errors."));
        assertTrue(Output.text(), Output.text().contains("Total Number of sent and received bytes: 600"));
    }

    static String performanceClient(String... args) throws Exception {
        // The client gets a JVM of its own because a rejected argument ends it with exit status 1,
        // which is checked here.
        Process p = Output.java(PerformanceClient.class, args);
        // All output is read before waitFor, so a full pipe cannot stall the child process.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 1, p.waitFor());
        return out;
    }

    @Test
    public void performanceClientArgumentErrors() throws Exception {
        // Zero loops, a negative byte count and 1025 threads are each rejected with their own
        // message.
        assertTrue(performanceClient("0").contains("Wrong #_of_loops parameter!"));
        assertTrue(performanceClient("1", "-1").contains("Wrong #_of_bytes parameter!"));
        assertTrue(performanceClient("1", "1", "1025").contains("Wrong #_of_threads!"));
    }

    @Test
    public void appletTestButtonShowsTheRunsLog() throws Exception {
        PerformanceApplet applet = new PerformanceApplet();
        applet.setStub(new PerformanceAppletFrame(new String[] {"http://" + TunnelServer.url() + "/"}));
        applet.init();
        // The provider URL field is filled from the stub's URL, without its scheme and trailing
        // slash.
        assertEquals(TunnelServer.url(), applet.providerUrl.getText());
        JButton test = null;
        for (Component c : applet.panel.getComponents())
            if (c instanceof JButton)
                test = (JButton) c;
        String naming = applet.naming.getText();
        // An unknown factory class makes the button report a NoInitialContextException.
        applet.naming.setText("no.such.Factory");
        test.doClick();
        assertTrue(applet.message.getText(), applet.message.getText().endsWith("Error: javax.naming.NoInitialContextException: Cannot instantiate class: no.such.Factory"
                + " [Root exception is java.lang.ClassNotFoundException: no.such.Factory]\r\n"));
        // Restores the real factory; with 2 loops the log reports the run and no field prints as
        // null.
        applet.naming.setText(naming);
        applet.numberOfLoops.setText("2");
        test.doClick();
        assertTrue(applet.message.getText(), applet.message.getText().contains("Number of loops:              2"));
        assertFalse(applet.message.getText(), applet.message.getText().contains("null"));
        // A non-numeric loop count and then 100001 bytes are refused; the log keeps growing, so
        // only its end is checked.
        applet.numberOfLoops.setText("x");
        test.doClick();
        assertTrue(applet.message.getText().endsWith("Wrong #_of_loops parameter!\r\n"));
        applet.numberOfLoops.setText("1");
        applet.numberOfBytes.setText("100001");
        test.doClick();
        assertTrue(applet.message.getText().endsWith("Wrong #_of_bytes parameter!\r\n"));
        applet.stop();
    }
}
