package com.cynonix.samples;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a sample program prints, to System.out and System.err alike. */
public class Output {
    /**
     * Never reset, so text() holds everything printed since the first capture, across tests;
     * assertions use contains.
     */
    private static ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public static synchronized void capture() {
        PrintStream out = new PrintStream(bytes, true);
        // One stream serves both, so output and errors keep the order in which they were printed.
        System.setOut(out);
        System.setErr(out);
    }

    public static synchronized String text() {
        return bytes.toString();
    }

    /** waits until the output holds the text, for a program that runs on another thread */
    public static String await(String text) throws InterruptedException {
        // At most 300 waits of 100 ms, about 30 s; the output is returned even when the text never
        // came.
        for (int i = 0; i < 300 && !text().contains(text); i++)
            Thread.sleep(100);
        return text();
    }

    /** runs a program's main on a thread of its own */
    public static void start(Runnable main) {
        Thread t = new Thread(main);
        // Daemon, so a program that never returns does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a port; the socket closes on return, so the port is only
        // likely still free.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** starts a program in a JVM of its own, on this test's class path, its output and errors merged */
    public static Process java(Class main, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = main.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** names the tunnel's JNDI for the client's InitialContext, and the factory and URL of the servlet's side */
    public static void tunnelNaming(String tunnel, String remoteFactory, String remoteUrl) {
        System.setProperty("java.naming.factory.initial", "com.cynonix.proxy.NamingContextFactory");
        System.setProperty("java.naming.provider.url", tunnel);
        System.setProperty("com.cynonix.proxy.initial", remoteFactory);
        System.setProperty("com.cynonix.proxy.provider.url", remoteUrl);
    }
}
