package org.omg.CORBA;

/**
* The name - value pair, denoting a parameter in the remote method invocation.
*/

public abstract class NamedValue
{
}
