/*
 * Combines ITest with Remote so that TestImpl can be exported over RMI.
 */
package com.cynonix.samples.rmi.test;

import com.cynonix.samples.interfaces.ITest;

import java.rmi.Remote;

public interface TestRmi extends Remote, ITest {
}
