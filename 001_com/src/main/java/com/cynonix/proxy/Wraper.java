package com.cynonix.proxy;

import java.lang.reflect.Method;

/**
 * Pairs a primitive type with its wrapper class and the wrapper's xxxValue method.
 */
public class Wraper {
	/**
	 * Keep both tables in the same order, because index i pairs PRIMITIVES[i] with WRAPPERS[i].
	 */
	private static final Class[] PRIMITIVES = {Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE,
			Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};
	private static final Class[] WRAPPERS = {Boolean.class, Character.class, Byte.class, Short.class,
			Integer.class, Long.class, Float.class, Double.class};

	/** the primitive type */
	public Class primitive;
	/** its wrapper class */
	public Class type;
	/** the wrapper's method that gives back the primitive value */
	public Method unwraper;

	private Wraper(int i) throws NoSuchMethodException {
		primitive = PRIMITIVES[i];
		type = WRAPPERS[i];
		// The unwrap method name is the primitive's name plus "Value": int gives Integer.intValue.
		unwraper = type.getMethod(primitive.getName() + "Value", new Class[0]);
	}

	/**
	 * The wrapper of a primitive type, or null for any other class.
	 */
	public static Wraper getWraper(Class c) {
		for (int i = 0; i < PRIMITIVES.length; i++) {
			// The primitive and its wrapper both match, so int and Integer give the same pair.
			if (PRIMITIVES[i] == c || WRAPPERS[i] == c) {
				try {
					return new Wraper(i);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The types to match a constructor against: the class of each argument, or its primitive type
	 * where isPrimitives says so; a null argument gives a null type, which matches any parameter.
	 */
	public static Class[] getTypes(Object[] args, boolean[] isPrimitives) {
		Class[] types = new Class[args == null ? 0 : args.length];
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				continue;
			}
			types[i] = args[i].getClass();
			if (isPrimitives != null && isPrimitives[i]) {
				// An argument marked primitive arrives boxed, so its wrapper class maps back to
				// the primitive: Integer gives int.
				types[i] = getWraper(types[i]).primitive;
			}
		}
		return types;
	}
}
