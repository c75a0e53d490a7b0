/*
 * Pairs an object with a flag telling whether it is compressed.
 */
package com.cynonix.proxy;

public class SerializableData {
  public SerializableData(boolean _isCompressed, Object _object)
  {
    isCompressed = _isCompressed;
    object = _object;
  }
  public boolean isCompressed = false;
  public Object object = null;
}
