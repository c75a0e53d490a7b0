package org.omg.CORBA;

/**
* The list of name - value pairs of values, used to denote arguments for a
* method invocation.
*/

public abstract class NVList
{
}
