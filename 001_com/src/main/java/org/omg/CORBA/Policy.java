package org.omg.CORBA;

/**
* The specification for a single ORB feature.
* The CORBA Policy interface is a placeholder interface
* to use in CORBA IDL method definitions.
*/

public interface Policy
    extends org.omg.CORBA.portable.IDLEntity, org.omg.CORBA.Object
{
}
