package com.cynonix.proxy.stubgen;

import java.io.IOException;

/** A remote interface with primitive, array, void and inherited methods and a declared exception. */
public interface IShapes extends INamed {
    int add(int a, int b);
    double[] scale(double[] values, double factor);
    void reset();
    /**
     * The declared IOException must reach the stub's caller with its message.
     */
    boolean check(String text) throws IOException;
}
