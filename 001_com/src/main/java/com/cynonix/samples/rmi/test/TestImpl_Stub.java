package com.cynonix.samples.rmi.test;

import com.cynonix.samples.interfaces.ITest;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Client stub of TestImpl, the counterpart of TestImpl_Skel: the RMI runtime loads it by name when
 * TestImpl is exported. Each call goes through the remote reference with the method hash that the
 * skeleton dispatches on.
 */
public final class TestImpl_Stub extends RemoteStub implements TestRmi {
   private static final long serialVersionUID = 2;

   private static final Method echoBytesMethod;
   private static final Method getServerTimeMethod;

   static {
      try {
         // The Method comes from ITest, the declaring interface, and is handed to the remote
         // reference with each call.
         echoBytesMethod = ITest.class.getMethod("echoBytes", new Class[] { byte[].class });
         getServerTimeMethod = ITest.class.getMethod("getServerTime", new Class[0]);
      } catch (NoSuchMethodException e) {
         // A missing method fails class initialization instead of each call.
         throw new NoSuchMethodError("stub class initialization failed");
      }
   }

   public TestImpl_Stub(RemoteRef ref) {
      super(ref);
   }

   public byte[] echoBytes(byte[] toEcho) throws RemoteException {
      try {
         // The long is the method hash. It must equal the one the skeleton dispatches on, so a
         // changed signature needs a new hash.
         return (byte[]) ref.invoke(this, echoBytesMethod, new Object[] { toEcho }, -3791006001307315080L);
      } catch (RuntimeException | RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public long getServerTime() throws RemoteException {
      try {
         // A long result comes back boxed. The method takes no parameters, so the argument array
         // is null.
         return ((Long) ref.invoke(this, getServerTimeMethod, null, 7800110265884817733L)).longValue();
      } catch (RuntimeException | RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }
}
