package com.cynonix.proxy;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/** 
 * Interface for a client Service Factory. Client Service Factory allows to create a Web Services
 * Service instance on the client side.<br>
 */
public interface IServiceFactory {
  /**
   * Builds a Service for the given service name, using the URL as its location.
   */
  public Service createService(URL serviceUrl, QName serviceName) throws ServiceException;
  /**
   * Builds a Service from the name alone, with no URL.
   */
  public Service createService(QName serviceName) throws ServiceException;
}
