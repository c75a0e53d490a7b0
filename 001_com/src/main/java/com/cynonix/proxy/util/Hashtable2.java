package com.cynonix.proxy.util;

import com.cynonix.proxy.Helper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used when supporting both Java2 and Java1.1 ...
 * It uses a TreeMap implementation when supported (e.g. Java2) or
 * a standard Hashtable.
 */
public class Hashtable2 {

  Object hashtable = null;
  boolean isTreeMap = false;

  /**
   * Creates a new <code>Hashtable2</code> instance.
   */
  public Hashtable2() {
    try {
      // TreeMap is created by name through reflection so this class still loads where TreeMap is
      // absent; any failure falls back to a Hashtable, and isTreeMap stays false.
      hashtable = Helper.construct("java.util.TreeMap", null, null);
      isTreeMap = true;
    } catch (Throwable e) {
      hashtable = new Hashtable();
    }
  }

  /**
   * get
   *
   * @param key Object
   * @return Object
   */
  public synchronized Object get(Object key) {
    try {
      // Lookup failures are printed and reported as null, so a null result cannot tell a missing
      // key from an error.
      return Helper.invoke(hashtable, "get", new Class[] {Object.class}, new Object[] {key});
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * put
   *
   * @param key Object
   * @param value Object
   */
  public synchronized void put(Object key, Object value) {
    try {
      // Errors are printed and swallowed, so a failed put leaves the map unchanged without telling
      // the caller.
      Helper.invoke(hashtable, "put", new Class[] {Object.class, Object.class}, new Object[] {key, value});
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * remove
   *
   * @param key Object
   * @return Object
   */
  public synchronized Object remove(Object key) {
    try {
      return Helper.invoke(hashtable, "remove", new Class[] {Object.class}, new Object[] {key});
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * keys
   *
   * @return Object[]
   */
  public synchronized Object[] keys() {
    // Starts as an empty array so a failure still returns a non-null result.
    Object[] res = new Object[0];
    try {
      if (isTreeMap) {
        Object set = Helper.invoke(hashtable, "keySet", new Class[0], new Object[0]);
        // toArray(Object[]) is called with a zero-length array, which makes the collection
        // allocate an array of exactly its size.
        return (Object[])Helper.invoke(set, "toArray", new Class[] {Object[].class}, new Object[] {new Object[] {}});
      }
      // The Hashtable path has no keySet, so keys are copied out of its Enumeration into a Vector
      // and then into an array of the right size.
      Enumeration enumeration = (Enumeration)Helper.invoke(hashtable, "keys", new Class[0], new Object[0]);
      Vector v = new Vector();
      while (enumeration.hasMoreElements())
        v.addElement(enumeration.nextElement());
      res = new Object[v.size()];
      v.copyInto(res);
      return res;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * values
   *
   * @return Object[]
   */
  public synchronized  Object[] values() {
    Object[] res = new Object[0];
    try {
      if (isTreeMap) {
        Object collection = Helper.invoke(hashtable, "values", new Class[0], new Object[0]);
        return (Object[])Helper.invoke(collection, "toArray", new Class[] {Object[].class}, new Object[] {new Object[] {}});
      }
      // Hashtable exposes its values through elements() rather than values() on this path.
      Enumeration enumeration = (Enumeration)Helper.invoke(hashtable, "elements", new Class[0], new Object[0]);
      Vector v = new Vector();
      while (enumeration.hasMoreElements())
        v.addElement(enumeration.nextElement());
      res = new Object[v.size()];
      v.copyInto(res);
      return res;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return res;
  }

}
