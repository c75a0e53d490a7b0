package com.cynonix.samples.corba.test;

import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

//  Server-side skeleton: servants for objects implementing the Test
//  interface must extend this class. Incoming requests are dispatched
//  to the servant's methods by operation name.


public abstract class _TestImplBase
	extends ObjectImpl
	implements Test, InvokeHandler {

	//
	// NO struct definitions
	//

	//
	// NO typedef definitions
	//

	//
	// NO enum definitions
	//

	//
	// NO constant definitions
	//

	//
	// NO attributes
	//

	//
	// operation definitions
	//

	/**
	 * IDL operation "getServerTime".
	 **/
	public abstract long getServerTime();

	//
	// CORBA methods
	//

	/**
	 * Method lookup table used for dispatching method invocations.
	 */
	private static Hashtable _methods = new Hashtable();

	/**
	 * Object initialization.
	 */
	static {
		// Operation names map to the numbers used by the switch in _invoke; a new operation needs
		// an entry here and a matching case.
		_methods.put("getServerTime",new Integer(0));
	}

	/**
	 * Lookup operation in method table.
	 */
	public OutputStream _invoke(String $method,
	                           InputStream in,
	                           ResponseHandler $rh)
	{
		OutputStream out = null;
		Integer __method = (Integer)_methods.get($method);
		// Names not in the table are rejected with BAD_OPERATION.
		if (__method == null)
			throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);

		switch (__method.intValue())
		{
		case 0: /* getServerTime */ {
			// The result is written as a CORBA long long, 64 bits, matching the Java long.
			long $result = (long)0;
			$result = this.getServerTime();
			out = $rh.createReply();
			out.write_longlong($result);
			break;
		}

		default:
			throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);
		}

		return out;
	}

	/**
	 * Return the interface's repository ID.
	 * @return The repository ID of the <code>Test</code> data type.
	 **/
	private static String[] __ids = {
		"IDL:com/cynonix/samples/corba/test/Test:1.0"};

	public String[] _ids ()
	{
		return __ids;
	}

}
