/*
 * Starts a CORBA server: it connects a TestImpl servant to the ORB, binds it under the name "test"
 * in the naming service, then blocks the main thread indefinitely so the servant keeps answering
 * calls.
 */
package com.cynonix.samples.corba.test;

import java.util.Date;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

public class TestServer {

  public static void main(String [] args)
  {
    try{
      //Initializing the ORB
      ORB orb = ORB.init(args,null);
      TestImpl impl = new TestImpl();
      // The servant is registered with the ORB before it is published in the naming service.
      orb.connect(impl);

      org.omg.CORBA.Object objRef = orb.resolve_initial_references("NameService");
      NamingContext ncRef = NamingContextHelper.narrow(objRef);
      NameComponent nc = new NameComponent("test", "");
      NameComponent[] path = {nc};
      // rebind replaces any existing binding for this name instead of failing.
      ncRef.rebind(path, impl);

      System.out.println(
          "\r\n**********************************"+
          "\r\nCORBA Test "+
          "\r\nServer Time: "+new Date(impl.getServerTime()) +
          "\r\nServer started. "+
          "\r\n**********************************\r\n");

      // block forever to keep the server running
      String sync = "";
      synchronized(sync)
      {
        sync.wait();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
