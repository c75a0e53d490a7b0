package com.cynonix.samples.corba.test;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class : provides functionality commonly needed when using
 * the Test.
 * <P>
 * Also defines two static methods (<CODE>extract()</CODE> and
 * <CODE>insert()</CODE>) for use with the Any type, which
 * is defined by CORBA to hold self-describing data.
 **/
public abstract class TestHelper {

  //
  // struct definition functions
  //

  //
   // NO struct definitions
  //

  //
  // exception definition functions
  //

  //
  // NO exception definitions
  //

  //
  // interface definition functions
  //

  public TestHelper() {}

  /**
   * Repository ID checked by narrow; it must match the IDs in the stub and skeleton.
   */
  private static String _id = "IDL:com/cynonix/samples/corba/test/Test:1.0";

  /**
   * Insert a <code>Test</code> into an <code>Any</code>.
   * @param a The <code>Any</code> to fill.
   * @param that The <code>Test</code> to insert.
   **/
  public static void insert(Any a, Test that) {
    // The Any is filled by writing the reference to a scratch stream and reading it back under the
    // Test type code.
    OutputStream out = a.create_output_stream();
    a.type(type());
    write(out, that);
    a.read_value(out.create_input_stream(), type());
  }

  /**
   * Extract the <code>Test</code> type from an <code>Any</code>.
   * @return The value of the <code>Test</code> type.
   * @param a An <code>Any</code> containing a Test.
   **/
  public static Test extract(Any a) {
    return read(a.create_input_stream());
  }

  private static TypeCode __typeCode = null;

  /**
   * Retrieve an instance of the object reference type.
   * @return The <code>org.omg.CORBA.TypeCode</code> for this data type.
   **/
  public static synchronized TypeCode type () {
    if (__typeCode == null) {
      // Built once and cached; the synchronized method keeps concurrent first calls from each
      // building one.
      __typeCode = ORB.init().create_interface_tc(id(), "Test");
    }
    return __typeCode;
  }

  /**
   * Return the interface's repository ID.
   * @return The repository ID of the <code>Test</code> data type.
   **/
  public static String id () {
    return _id;
  }

  /**
   * Read the specified type from the specified stream.
   * @return The value from the <code>InputStream</code>.
   * @param istream The CORBA data stream.
   **/
  public static Test read(InputStream istream) {
    return narrow(istream.read_Object(_TestStub.class));
  }

  /**
   * Write the specified type to the CORBA data stream.
   * @param ostream The CORBA data stream.
   **/
  public static void write(OutputStream ostream, Test value) {
    ostream.write_Object(value);
  }

  /**
   * Narrow a CORBA Object reference to a Test.
   * @param obj The CORBA Object reference.
   * @return The <code>Test</code> instance.
   **/
  public static Test narrow (org.omg.CORBA.Object obj) {
    // Null passes through as null, an existing Test is returned as is, and any other object must
    // pass a remote _is_a check or BAD_PARAM is thrown.
    if (obj == null) return null;               // no object
    if (obj instanceof Test) return (Test) obj;           // already Test
    if (!obj._is_a(id())) throw new BAD_PARAM(); // not Test
    // The new stub reuses the delegate, so it points at the same remote object.
    Delegate delegate
        = ((ObjectImpl)obj)._get_delegate();
    return new _TestStub(delegate);
  }

  //
  // constant definition functions
  //

  //
  // NO enum definitions
  //

  //
  // NO attributes
  //
}
