/*
 * CORBA object reference type exposing the TestOperations methods.
 */
package com.cynonix.samples.corba.test;

import org.omg.CORBA.portable.IDLEntity;

public interface Test
	extends TestOperations, org.omg.CORBA.Object, IDLEntity
{
} // interface Test
