package com.cynonix.proxy.providers;

/** A server object that tells who its calls run as. */
public interface IWhoami extends javax.ejb.EJBHome {
    /**
     * principals reports the JAAS subject, user the Orion user.
     */
    String principals();
    String user();
}
