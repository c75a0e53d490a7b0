/*
 * Writes a stub's source through StubGen, then compiles it in this process with the system Java
 * compiler into the stub directory. The constructor only prepares StubGen; nothing is written
 * until generate runs. Unless the configured class path overrides it, getClassPath builds one from
 * where classes were loaded: TunnelInvocationHandler, each stub interface and its
 * super-interfaces, and every type in the interfaces' method signatures. java.class.path is
 * appended last.
 */
package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Tunnel;
import com.cynonix.proxy.TunnelInvocationHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Writes a stub's source through StubGen and compiles it with the JDK's compiler into dir.
 * The compiler's class path is com.cynonix.proxy.compiler.class.path when it is set, else the
 * places the stub's classes were loaded from and java.class.path; com.cynonix.proxy.compiler.options
 * adds options.
 */
public class Proxyc {
	StubGen stubGen;

	public Proxyc(String[] interfaceNames, String className, String dir) throws StubGenException {
		stubGen = new StubGen(interfaceNames, className, dir);
	}

	public void generate() throws StubGenException {
		// The source must exist before the compiler runs, because stubGen.fileName is passed to it
		// as the file to compile.
		stubGen.generate();

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler gives null on a runtime that has no compiler.
		if (compiler == null)
			throw new StubGenException("No Java compiler: the server must run on a JDK");
		Vector args = new Vector();
		String options = (String) Tunnel.env.get(Tunnel.STUBGEN_COMPILER_OPTIONS);
		// Options are split on whitespace and go ahead of the fixed arguments; an unset value adds
		// nothing.
		for (StringTokenizer st = new StringTokenizer(options == null ? "" : options); st.hasMoreTokens();)
			args.add(st.nextToken());
		args.add("-classpath");
		args.add(getClassPath());
		args.add("-d");
		// An empty directory means the working directory, written "." for -d.
		args.add(stubGen.dir.equals("") ? "." : stubGen.dir);
		args.add(stubGen.fileName);

		// Null streams make the compiler use System.in, out and err; a nonzero code means failure,
		// and the message lists the arguments used.
		int rc = compiler.run(null, null, null, (String[]) args.toArray(new String[0]));
		if (rc != 0)
			throw new StubGenException("Compilation of " + stubGen.fileName + " failed: " + args);
		Log.debug("[Proxyc]: compiled " + stubGen.className);
	}

	String getClassPath() {
		String classPath = (String) Tunnel.env.get(Tunnel.STUBGEN_COMPILER_CLASSPATH);
		// A blank setting counts as unset and falls through to the computed path.
		if (classPath != null && classPath.trim().length() > 0)
			return classPath;
		Vector paths = new Vector();
		addLocation(paths, TunnelInvocationHandler.class);
		for (int i = 0; i < stubGen.interfaceClasses.length; i++) {
			Class c = stubGen.interfaceClasses[i];
			addLocation(paths, c);
			Class[] supers = Helper.getAllInterfaces(c);
			for (int j = 0; j < supers.length; j++)
				addLocation(paths, supers[j]);
			Method[] methods = c.getMethods();
			for (int m = 0; m < methods.length; m++) {
				addLocation(paths, methods[m].getReturnType());
				addLocations(paths, methods[m].getParameterTypes());
				addLocations(paths, methods[m].getExceptionTypes());
			}
		}
		// The JVM's own class path always comes last, even if it repeats an earlier entry.
		paths.add(System.getProperty("java.class.path"));
		String res = "";
		for (int i = 0; i < paths.size(); i++)
			res += ((i > 0) ? File.pathSeparator : "") + paths.get(i);
		return res;
	}

	private void addLocations(Vector paths, Class[] classes) {
		for (int i = 0; i < classes.length; i++)
			addLocation(paths, classes[i]);
	}

	private void addLocation(Vector paths, Class c) {
		// Arrays reduce to their element type, e.g. String[][] to String.
		while (c.isArray())
			c = c.getComponentType();
		CodeSource source = c.getProtectionDomain().getCodeSource();
		// Classes with no code source, such as primitives and classes from the boot loader, and
		// locations that are not file URLs add nothing.
		if (source == null || source.getLocation() == null || !"file".equals(source.getLocation().getProtocol()))
			return;
		try {
			// toURI turns escapes such as %20 back into characters; a failure is logged and the
			// location is skipped.
			String path = new File(source.getLocation().toURI()).getPath();
			if (!paths.contains(path))
				paths.add(path);
		} catch (Exception e) {
			Log.debug("[Proxyc]: class path of " + c.getName() + ": " + e);
		}
	}
}
