/*
 * Command-line client that finds the object bound as "test" in the CORBA naming service, calls
 * getServerTime on it and prints the returned millisecond time as a date.
 */
package com.cynonix.samples.corba.test;

import java.util.Date;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

public class TestCORBAClient {

  public static void main(String[] args) {
    try {
      ORB orb = ORB.init(args,null);
      org.omg.CORBA.Object objRef = orb.resolve_initial_references("NameService");
      NamingContext context = NamingContextHelper.narrow(objRef);
      NameComponent nc = new NameComponent("test", "");
      NameComponent[] path = { nc };
      // narrow throws BAD_PARAM if the bound object does not report the Test repository ID; the
      // catch below prints that error.
      Test test = TestHelper.narrow(context.resolve(path));

      System.out.println(
          "\r\n**********************************"+
          "\r\nCORBA Test CLIENT"+
          "\r\nServer Time: "+new Date(test.getServerTime()) +
          "\r\n**********************************\r\n");
    } catch (Exception e) {
      System.out.println("ERROR : " + e) ;
      e.printStackTrace(System.out);
    }
  }
}
