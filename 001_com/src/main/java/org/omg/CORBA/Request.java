package org.omg.CORBA;

/**
* The dynamically invoked request.
*/

public interface Request
    extends org.omg.CORBA.portable.IDLEntity, org.omg.CORBA.Object
{
}
