package com.cynonix.proxy;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception carrying a stack trace as text, which is printed in place of its own stack trace.
 */

public class StackWraperException extends Exception 
{
   /**
    * Printed in place of the stack trace; prints "null" when built with the message-only
    * constructor.
    */
   public String trace = null;  
   
   public StackWraperException(String msg, String _trace){
     this(msg);
     trace =  _trace;
   }
   
   public StackWraperException (String msg){
     super(msg);
   } 
   
   public void printStackTrace(PrintStream ps){
     ps.println(trace);
   }
   
   public void printStackTrace(PrintWriter pw){
     pw.println(trace);
   }
}
