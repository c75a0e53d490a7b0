/*
 * Client that finds "test" through a JNDI InitialContext rather than the naming service directly,
 * casts it to Test and prints the server time; errors go to standard output.
 */
package com.cynonix.samples.corba.test;

import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;

public class TestClient {

  public static void main(String[] args) {
    try {
      Context context = new InitialContext();
      Test test = (Test)context.lookup("test");

      System.out.println(
          "\r\n**********************************"+
          "\r\nJProxy-CORBA Test CLIENT"+
          "\r\nServer Time: "+new Date(test.getServerTime()) +
          "\r\n**********************************\r\n");
    } catch(Exception e) {
      System.out.println("ERROR : " + e) ;
      e.printStackTrace(System.out);
    }
  }
}
