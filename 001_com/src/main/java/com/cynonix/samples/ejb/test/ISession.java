package com.cynonix.samples.ejb.test;

import com.cynonix.samples.interfaces.ITest;

import javax.ejb.EJBObject;

/**
 * Basic EJB remote interface.
 * To test JProxy usage as EJB <font color="red">remote</font> interface proxy EJB.
 */
public interface ISession extends EJBObject, ITest {
}
