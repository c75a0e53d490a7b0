package com.cynonix.samples.corba.test;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client-side stub for the Test interface.
 **/
// Provides the CLIENT-side access to a CORBA object
// reference.
public class _TestStub
	extends ObjectImpl
	implements Test {

	public _TestStub() {}

	public _TestStub(Delegate delegate) {
		_set_delegate(delegate);
	}

	//
	// operation definitions
	//

	/**
	 * IDL operation "getServerTime".
	 **/
	public long getServerTime () {
		InputStream _in = null;
		try {
			OutputStream _out = null;

			// beginning of "try-catch" block for servant-side return

			while (true)
			{
				try {
					// true requests a reply; the call is retried from scratch on
					// RemarshalException.
					_out = this._request("getServerTime", true);
					_in = this._invoke(_out);
					long __result = _in.read_longlong();
					return __result;
				} catch (ApplicationException _ex) {
					// A user exception from the servant is reported as MARSHAL carrying its
					// repository ID, since this operation declares no exceptions.
					_in = _ex.getInputStream();
					String _id = _ex.getId();
					throw new MARSHAL(_id);
				} catch (RemarshalException _rm) {
					continue;
				} finally {
					// The reply stream is released on every exit, including retries.
					this._releaseReply(_in);
				}
			}    // end while
		} // end of "try" block for servant-side return

		catch (java.lang.Throwable _ex) {
			// Rethrows the original throwable unchanged, so checked exceptions pass through
			// without being wrapped.
			throw rethrow(_ex);
		}
	}

	//
	// CORBA methods
	//

	/**
	 * Return the interface's repository ID.
	 * @return The repository ID of the <code>Test</code> data type.
	 **/
	private static String[] __ids = {
		"IDL:com/cynonix/samples/corba/test/Test:1.0"};

	public String[] _ids ()
	{
		try {
			// A clone is returned so callers cannot change the shared ID array.
			return (String[]) __ids.clone();
		} catch (java.lang.Throwable _ex) {
			throw rethrow(_ex);
		}
	}



	/**
	 * Custom marshalling, called by Java when an object is serialized.
	 * @serialData This implementation acts like org.omg.CORBA.portable.ObjectImpl,
	 * writing the string representation of this stub's object reference to the
	 * object stream.
	 */
	private void writeObject (ObjectOutputStream s)
	{
		try {
			// The reference is stored as its stringified form; IOExceptions reach the caller.
			String str = ORB.init().object_to_string (this);
			s.writeUTF (str);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Custom marshalling, called by Java when an object is deserialized.
	 * @serialData This implementation acts like org.omg.CORBA.portable.ObjectImpl,
	 * creating a stub whose object reference comes from the
	 * string representation read from the object stream.
	 */
	private void readObject (ObjectInputStream s)
	{
		try {
			String str = s.readUTF ();
			// An ORB is created for each deserialization to turn the string back into a reference
			// whose delegate this stub takes over.
			org.omg.CORBA.Object obj = ORB.init().string_to_object (str);

			Delegate delegate = ((ObjectImpl)obj)._get_delegate();
			_set_delegate (delegate);
		} catch (IOException ex) {
			throw rethrow(ex);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable pass through as if unchecked; the return
		// type only allows the call to be written as "throw rethrow(...)".
		throw (T) thrown;
	}
}
