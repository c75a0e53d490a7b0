package com.cynonix.proxy.stubgen;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Naming rules shared by the stub generator, its class loader and the invocators.
 * A stub for interfaces a.B and c.D is named "stubs.a$B_$_c$D_stub".
 */
public class Common {
	public static final String STUB_PACKAGE = "stubs";
	public static final String STUB_POSTFIX = "_stub";
	public static final String STUB_SEPARATOR = "_$_";

	/**
	 * "a.b.C" gives "C".
	 */
	public static String getJustClassName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * "a.b.C" gives "a.b"; a name without a package gives "".
	 */
	public static String getPackageName(String className) {
		int i = className.lastIndexOf('.');
		return (i == -1) ? "" : className.substring(0, i);
	}

	public static String getStubClassName(String[] interfaceNames) {
		String name = "";
		for (int i = 0; i < interfaceNames.length; i++) {
			// Dots become '$' so the name stays a single identifier: "a.B" and "c.D" give
			// "a$B_$_c$D".
			name += ((i > 0) ? STUB_SEPARATOR : "") + interfaceNames[i].replace('.', '$');
		}
		return STUB_PACKAGE + "." + name + STUB_POSTFIX;
	}

	/**
	 * The interface names that getStubClassName built the stub name from.
	 */
	public static String[] getClassFromStub(String stubClassName) {
		// The package prefix and the postfix are stripped only where present, so a bare "a$B" also
		// works.
		String name = stubClassName;
		if (name.startsWith(STUB_PACKAGE + "."))
			name = name.substring(STUB_PACKAGE.length() + 1);
		if (name.endsWith(STUB_POSTFIX))
			name = name.substring(0, name.length() - STUB_POSTFIX.length());
		Vector names = new Vector();
		int start = 0;
		// Each separator closes one name and start moves past it; the name after the last
		// separator is added after the loop.
		for (int i = name.indexOf(STUB_SEPARATOR); i != -1; i = name.indexOf(STUB_SEPARATOR, start)) {
			// Every '$' turns back into '.', which reverses getStubClassName.
			names.add(name.substring(start, i).replace('$', '.'));
			start = i + STUB_SEPARATOR.length();
		}
		names.add(name.substring(start).replace('$', '.'));
		return (String[]) names.toArray(new String[0]);
	}

	/**
	 * The method's name and parameter types, e.g. "echo(byte[],int)", which tells two methods
	 * apart whichever interface declares them.
	 */
	public static String convertMethod(Method method) {
		Class[] params = method.getParameterTypes();
		String s = method.getName() + "(";
		for (int i = 0; i < params.length; i++) {
			// Parameter types go through getClassName, so arrays read "byte[]" rather than a
			// descriptor.
			s += ((i > 0) ? "," : "") + getClassName(params[i]);
		}
		return s + ")";
	}

	public static boolean isVoid(Class c) {
		return c == Void.TYPE;
	}

	/**
	 * The source declaration of the method, with parameters named p1, p2, ...:
	 * "public byte[] echo(byte[] p1, int p2) throws java.rmi.RemoteException".
	 */
	public static String method2String(Method method) {
		Class[] params = method.getParameterTypes();
		Class[] exceptions = method.getExceptionTypes();
		String s = "public " + getClassName(method.getReturnType()) + " " + method.getName() + "(";
		for (int i = 0; i < params.length; i++) {
			s += ((i > 0) ? ", " : "") + getClassName(params[i]) + " p" + (i + 1);
		}
		s += ")";
		for (int i = 0; i < exceptions.length; i++) {
			s += ((i > 0) ? ", " : " throws ") + getClassName(exceptions[i]);
		}
		return s;
	}

	/**
	 * The name of the class as source code writes it: "byte[]", "java.util.Map.Entry".
	 */
	public static String getClassName(Class c) {
		// Arrays recurse on their component: int[][] gives "int[][]". getName writes nested
		// classes with '$', which becomes '.'.
		if (c.isArray())
			return getClassName(c.getComponentType()) + "[]";
		return c.getName().replace('$', '.');
	}

	/**
	 * A value of the type to start a result variable with.
	 */
	public static String getDefaultValue(Class c) {
		if (!c.isPrimitive())
			return "null";
		// A boolean cannot take a numeric cast, so it is handled before the cast below.
		if (c == Boolean.TYPE)
			return "false";
		// The cast gives a literal of the exact type, e.g. "(long)0" or "(char)0".
		return "(" + c.getName() + ")0";
	}
}
