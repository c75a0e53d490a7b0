package org.omg.CORBA;

/**
* The CORBA Domain Manager, placeholder interface to use in CORBA signatures.
*/

public interface DomainManager
    extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
}
