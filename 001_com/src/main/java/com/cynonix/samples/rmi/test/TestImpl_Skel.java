/*
 * Server-side dispatcher that maps an incoming RMI call to one of TestImpl's two methods,
 * unmarshals any argument, invokes the method and marshals its result. A call names its method in
 * one of two ways: by an operation number, which is checked against the interface hash, or by a
 * method hash, which is translated into an operation number. Each branch releases the call's input
 * stream before it invokes the server, and it requests the result stream only afterwards.
 */
package com.cynonix.samples.rmi.test;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class TestImpl_Skel implements Skeleton {
   /**
    * The array order defines the operation numbers: index 0 is echoBytes and index 1 is
    * getServerTime.
    */
   private static final Operation[] operations = { new Operation("byte echoBytes(byte[])[]"), new Operation("long getServerTime()") };
   private static final long interfaceHash = 3274809350234753702L;

   public Operation[] getOperations() {
      try {
         return (Operation[])operations.clone();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void dispatch(Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash) throws Exception {
      // A negative operation number means the caller identifies the method by its hash
      if (opnum < 0) {
         // Each known method hash selects its operation index, and any other hash is rejected.
         if (hash == -3791006001307315080L) {
            opnum = 0;
         } else {
            if (hash != 7800110265884817733L) {
               throw new UnmarshalException("invalid method hash");
            }

            opnum = 1;
         }
      } else if (hash != 3274809350234753702L) {
         throw new SkeletonMismatchException("interface hash mismatch");
      }

      // The target is assumed to be a TestImpl, so any other Remote type fails here with a
      // ClassCastException.
      TestImpl server = (TestImpl)obj;
      switch(opnum) {
      case 0:
         byte[] bytes;
         try {
            ObjectInput in = call.getInputStream();
            bytes = (byte[])in.readObject();
         } catch (IOException e) {
            throw new UnmarshalException("error unmarshalling arguments", e);
         } catch (ClassNotFoundException e) {
            throw new UnmarshalException("error unmarshalling arguments", e);
         } finally {
            // Releasing the stream in finally means it happens whether or not reading the argument
            // succeeded, and always before echoBytes runs.
            call.releaseInputStream();
         }

         byte[] echoed = server.echoBytes(bytes);

         try {
            // Passing true requests a result stream for a normal return rather than for an
            // exception.
            ObjectOutput echoOut = call.getResultStream(true);
            echoOut.writeObject(echoed);
            break;
         } catch (IOException e) {
            throw new MarshalException("error marshalling return", e);
         }
      case 1:
         // This operation takes no arguments, but the input stream must still be released before
         // the result is written.
         call.releaseInputStream();
         long serverTime = server.getServerTime();

         try {
            ObjectOutput timeOut = call.getResultStream(true);
            timeOut.writeLong(serverTime);
            break;
         } catch (IOException e) {
            throw new MarshalException("error marshalling return", e);
         }
      default:
         throw new UnmarshalException("invalid method number");
      }

   }

   // Rethrows any throwable without having to declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
}
