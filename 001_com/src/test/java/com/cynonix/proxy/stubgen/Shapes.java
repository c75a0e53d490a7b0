/*
 * Implements IShapes on the server side for the stub tests. resets counts reset calls so a test
 * can see a void call arrive, and check throws IOException on null so a declared exception can
 * travel back.
 */
package com.cynonix.proxy.stubgen;

import java.io.IOException;

public class Shapes implements IShapes {
    public static int resets = 0;

    public String name() {
        return "shapes";
    }

    public int add(int a, int b) {
        return a + b;
    }

    public double[] scale(double[] values, double factor) {
        double[] res = new double[values.length];
        for (int i = 0; i < values.length; i++)
            res[i] = values[i] * factor;
        return res;
    }

    public void reset() {
        resets++;
    }

    public boolean check(String text) throws IOException {
        if (text == null)
            throw new IOException("no text");
        return !text.isEmpty();
    }
}
