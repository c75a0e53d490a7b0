/*
 * Copies every remaining element of an Enumeration into an array at construction, so the result
 * can be serialized and read again later.
 */
package com.cynonix.proxy;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class SerializableEnumeration implements Enumeration, Serializable
{
  private Object objects[] = null;
  /**
   * Transient, so a deserialized copy starts again at the first element.
   */
  transient int index = 0;
  public SerializableEnumeration(Enumeration enumeration)
  {
    Vector v = new Vector();
    while(enumeration.hasMoreElements())
    {
      v.add(enumeration.nextElement());
    }
    objects = v.toArray(new Object[0]);
  }

  public boolean hasMoreElements()
  { return index < objects.length; }
  public Object nextElement()
  { return objects[index++]; }

}
