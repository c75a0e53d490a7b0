package com.cynonix.samples.ejb.test;

/**
 * EJB implementation.
 */
public class SessionEJB extends Test {

}
