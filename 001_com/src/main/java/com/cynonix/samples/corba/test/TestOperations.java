package com.cynonix.samples.corba.test;

/**
 * Interface definition : Test
 * <P>
 * All IDL operations of the Test map to Java methods
 * in this interface. Programmers use method from this interface
 * when writing CORBA applications or servers that implement a
 * CORBA interface.
 **/
public interface TestOperations
{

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
	long getServerTime();

}
