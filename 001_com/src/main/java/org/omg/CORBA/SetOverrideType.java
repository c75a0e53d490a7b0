package org.omg.CORBA;

/**
* The type of override, applying to ORB policies.
*/

public class SetOverrideType
    implements org.omg.CORBA.portable.IDLEntity
{
}
