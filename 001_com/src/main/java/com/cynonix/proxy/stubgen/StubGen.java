package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Wraper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Generate source java code for stub class which implements Tunnelizable and defines
 * inside methods as described in the corresponding interfaces. The produced stub class contains
 * setTunnelInvocationHandler/getTunnelInvocationHandler methods,
 * which provide option to link or unlink between stub and TunnelInvocationHandler class.
 */
public class StubGen
{
  // indented output
	IndentedFile src = null; 
	
	// interface classes which will be implemented in this stub 
	public Class[] interfaceClasses = null;

	// fully qualified names of intrefaces: org.aaaa.XXXInterface
	public String[] interfaceNames = null;

	// against interfaceNames make arrtay of just names of interfaces
	// for example: XXXInterface
	public String[] justInterfaceNames = null;

	// fully qualified class name of generated stub
	//	example: org.aaaa.XXX_StubInvocationHandler
	public String className = "";

	// generated classname for stub (just class name without package name)
	// Example: XXX_StubInvocationHandler
	public String justClassName = "";
	
	// file name of generated stub. to generate this file
	// is used the dir and className fields.
	// Very simple - for example: dir="/tmp" and className="org.aaaa.XXX_StubInvocationHandler"
	// then filename = "/tmp/org/aaaa/XXX_StubInvocationHandler.java"
	public String fileName = "";

	// package name for stub
	public String packageName = "";
	

	// directory where will be stored generated stub
	public String dir = "";
	
	/**
	 * Constructor.
	 * @param _interfaceNames : one or more names of interfases
	 * @param _className: name of class
	 * @param _dir : starting directory for generation
	 */
	public StubGen(String[] _interfaceNames, String _className, String _dir)
		throws StubGenException
	{
		// interface classes which should be implemented in the stub 
		interfaceNames = _interfaceNames;

		// Both arrays are sized from the name list, so a null list fails here with
		// NullPointerException and an empty list gives a stub that implements no business
		// interface.
		justInterfaceNames = new String[interfaceNames.length];
		interfaceClasses = new Class[interfaceNames.length];
		for (int i = 0; i < interfaceNames.length; i++) {
			try {
				// Class.forName uses the loader of StubGen itself, so each interface must be
				// visible on that class path at generation time.
				interfaceClasses[i] = Class.forName(interfaceNames[i]);
				justInterfaceNames[i] = Common.getJustClassName(interfaceNames[i]);
			}
			catch (ClassNotFoundException ee){
				// The message uses the constructor argument, which is the same array as
				// interfaceNames, so both give the same name.
				throw new StubGenException(_interfaceNames[i]+" interface is not found");
			}
			// Only interfaces are accepted, because the generated class lists every name after
			// "implements".
			if (!interfaceClasses[i].isInterface())
				throw new StubGenException(interfaceNames[i]+" is not an interface");
		}

		// generated stub name 
		if ( (_className==null) || _className.equals("") ) {
			// With no explicit name, the stub name is derived from all the interface names;
			// StubgenInvocator derives it the same way, so both sides agree on the class to build.
			className = Common.getStubClassName(interfaceNames);
		}
		else 
			className = _className;
		// A class name without a dot gives the package name that Common returns, and genPackage
		// writes it into the package line unchanged.
		justClassName = Common.getJustClassName(className);
		packageName = Common.getPackageName(className);

		// starting dir
		if ((_dir == null) || _dir.equals(""))
			;
		else if (_dir.endsWith(File.separatorChar+""))
			dir = _dir.substring(0,_dir.length()-1);
		else
			dir = _dir;
		
		// define file name
		// Dots become separators, so dir="/tmp" and "org.aaaa.XXX_Stub" give
		// "/tmp/org/aaaa/XXX_Stub.java".
		fileName = className.replace('.',File.separatorChar);
		fileName += ".java";
		// With an empty dir the path stays relative to the working directory.
		if (!dir.equals(""))
			fileName = dir+File.separatorChar+fileName;
		try {
			// The file is opened in the constructor, so a StubGen that was built holds an open
			// file until generate() closes it.
			src = new IndentedFile(fileName);
		}
		catch(IOException e){
			Log.error("[StubGen]: ERROR: "+e);
			throw new StubGenException("Cannot create '"+fileName+"' file");
		}
		
	}
	
	
	/**
	 * Generate the source code for stub file.
	 */	
	void generate()
		throws StubGenException
	{
		// The order matters: package, imports, class header and then body, because the emitted
		// text is written in sequence and must compile in that order.
		genPackage();
		genImport();
		genClassHeader();
		src.println("{");
		src.indentPlus();
		genVariables();
		genConstructor();
		genMethods();
		Vector methAlreadyGen = new Vector();
		for (int i = 0; i < interfaceClasses.length; i++) {
			// The full getMethods() list, inherited methods included, is passed down and filtered
			// per declaring interface during recursion.
			genBussinessMethodsOfInt(interfaceClasses[i].getMethods(),
				interfaceClasses[i], methAlreadyGen);
		}
		src.indentMinus();
		src.println("}");
		src.println();
		try {
			// The output is complete only after close(); an error here means the stub file may be
			// partial.
			src.close();
		}
		catch(IOException ioe){
			throw new StubGenException("IOException during writing to "+
				fileName+". "+ioe.toString()
			);
		}
	} 	
	
	/**
	 * Generate package
	 */
	void genPackage(){
		src.println("//");
		src.println("// "+className+".java");
		src.println("// It is automatically generated via the StubGen tool.");
		src.println("//");
		src.println();
		src.println("package "+packageName+";");
		src.println();
	  
	}
	
	/**
	 * Generate import
	 */
	void genImport()
	throws StubGenException
	{
		src.println("import java.rmi.RemoteException;");
		src.println("import java.net.URL;");
		src.println("import com.cynonix.proxy.Tunnel;");
		src.println("import com.cynonix.proxy.Tunnelizable;");
		src.println("import com.cynonix.proxy.TunnelInvocationHandler;");
		src.println("import com.cynonix.proxy.TunnelException;");
		src.println("import java.lang.reflect.Method;");
		src.println();
	}

	/**
	 * Generate variable 
	 */
	void genVariables()
	throws StubGenException
	{
		src.println("private TunnelInvocationHandler handler;");
		src.println();
	}
	
	/**
	 * Generate header of the generateble class
	 */
	void genClassHeader()
	{
		src.println("public class "+justClassName);
		src.indentPlus();
		src.println("implements");
		src.indentPlus();
		src.println("java.io.Serializable,");
		src.println("Tunnelizable, ");
			// Every name but the last gets a trailing comma; an empty list would leave
			// "Tunnelizable, " dangling.
			for(int i=0;i<interfaceNames.length;i++)
			src.println(interfaceNames[i]+((i+1 == interfaceNames.length)?"":",")) ;
		src.indentMinus();
		src.indentMinus();
	}

	/**
	 * Generate constructors
	 */
	void genConstructor()
	throws StubGenException
	{
		src.println("public "+justClassName+"(TunnelInvocationHandler _handler)");
		src.println("{");
		src.indentPlus();
		src.println("handler = _handler;");
		src.indentMinus();
		src.println("}");
		src.println();
	}
	
	/**
	 * Generete different auxilarity methods (
	 *	getTunnelInvocationHandler/setTunnelInvocationHandler )
	 */
	void genMethods()
	{
		src.println("public TunnelInvocationHandler getTunnelInvocationHandler()");
		src.println("{");
		src.indentPlus();
		src.println("return handler;");
		src.indentMinus();
		src.println("}");
		src.println();

		src.println("public void setTunnelInvocationHandler(TunnelInvocationHandler _handler)");
		src.println("{");
		src.indentPlus();
		src.println("handler = _handler;");
		src.indentMinus();
		src.println("}");
		src.println();
	}

	
	/**
	 * Generate bussuness methods for one interface.
	 * The same method generated only once.
	 */
	void genBussinessMethodsOfInt(Method[] methods, Class intrf, Vector methAlreadyGen)
	throws StubGenException
	{ 
		// Each method is emitted only while visiting its declaring interface, so inherited ones
		// wait for the recursion into the super interface.
		for (int m = 0; m < methods.length; m++) {
			Method method = methods[m];
			// Duplicates are detected by the signature string from convertMethod, so the same
			// method reached through two interfaces is written once.
			String methString = Common.convertMethod(method);
			// check is this method declear in the rathgt interfce
			if ( !method.getDeclaringClass().equals(intrf) )
				continue;
			// check is this method already generated
			if (  methAlreadyGen.contains(methString) )
				continue;
			// generate methos
			genBussinessMethod(method);
			src.println();
			// The signature is recorded after writing, which makes later interfaces skip it.
			methAlreadyGen.add(methString);
		}
		// generare super method 
		Class[] superIntrfs = intrf.getInterfaces();
		for (int i = 0; i < superIntrfs.length; i++){
			// The same method array is reused, since it already contains super interface methods
			// from getMethods().
			genBussinessMethodsOfInt(methods,superIntrfs[i], methAlreadyGen);
		}
	}
	
	/**
	 * Generate one method
	 */
	void genBussinessMethod(Method method)
		throws StubGenException
	{
		Class[] params = method.getParameterTypes();
		boolean isReturnValue = !Common.isVoid(method.getReturnType());

		src.println(Common.method2String(method));
			
		src.println("{");
		src.indentPlus();

		// declare return value
		if (isReturnValue){
			// result starts at a default value so that the trailing "return result;" compiles even
			// though the assignment sits inside try.
			src.println(Common.getClassName(method.getReturnType())+
				" result = " + Common.getDefaultValue(method.getReturnType())+";");
		}
		
		src.println("try {");
		src.indentPlus();
		
		// create a Method object
		src.println("Method method = null;" );
		// The lookup goes through the stub's own class, which implements every interface method as
		// public, so getMethod finds it by name and parameter types.
		src.println("Class cl = this.getClass();");
				
		// determine arg-array of Class setMethod.getParameterTypes;
		Class[] args = method.getParameterTypes();
		String argTypesStr = "";
		for(int p=0;p<args.length;p++){
			if (p > 0) argTypesStr+=", ";
			argTypesStr+=Common.getClassName(args[p])+".class";
		}
		src.println("Class[] argTypes = {"+argTypesStr+"};");

		src.println("method = cl.getMethod(\""+method.getName()+"\", argTypes);");
		// arfument array
		String argStr = "";
		for(int p=0;p<params.length;p++){
			if (p > 0) argStr += ", ";
			// Primitive arguments are boxed through the wrapper constructor, for example int p1
			// becomes "new Integer(p1)", because invoke takes Object[].
			if (params[p].isPrimitive()){
				Wraper w = Wraper.getWraper(params[p]);
				String cn = Common.getJustClassName(w.type.getName());
				// Parameters are named p1, p2 and so on, which must match the names method2String
				// writes into the signature.
				argStr+="new "+cn+"(p"+(p+1)+")";
			}
			else 
				argStr+="p"+(p+1);
		}
		src.println("Object[] args = {"+argStr+"};");
		src.println("Object o = handler.invoke(this, method, args);"); 

		// return value
		if (isReturnValue){ 
			src.print("result = ");
			if (method.getReturnType().isPrimitive()){
				Wraper w = Wraper.getWraper(method.getReturnType());
				String s = Common.getJustClassName(Common.getClassName(w.type));
				// A primitive result is cast to its wrapper and unboxed, e.g.
				// "((Integer)o).intValue()"; a null o throws and is turned into a RuntimeException
				// by the catch-all.
				src.println("(("+s+")o)."+w.unwraper.getName()+"();");				
			}
			else 
				src.println("("+Common.getClassName(method.getReturnType())+")o;");
		}
		src.indentMinus();	
		src.println("}");	
		
		genCatch(method);	

		if (isReturnValue){ 
			src.println("return result;"); 
		}	
			
		src.indentMinus();	
		src.println("}");	
	}
	
	/**
	 * Generate catch for exceptions
	 */
	void genCatch(Method method)
	{
		Class[] exceptions = method.getExceptionTypes();

		// generate exception
		for (int i = 0; i < exceptions.length; i++) {
			// Declared exceptions are rethrown unchanged, so callers see the interface's own
			// checked exceptions; their catches come before Throwable, as Java requires. One whose
			// supertype is declared before it is caught there already.
			boolean caught = false;
			for (int j = 0; j < i; j++) caught |= exceptions[j].isAssignableFrom(exceptions[i]);
			if (caught) continue;
			src.println("catch("+exceptions[i].getName()+" e"+i+"){");
			src.indentPlus();
			src.println("throw e"+i+";");
			src.indentMinus();
			src.println("}");
		}

		// generate rumtime exception
		src.println("catch (Throwable ee) {");
		src.indentPlus();
		src.println("ee.printStackTrace();");		
		src.println("throw new RuntimeException(\"StubGen Exception: \"+ee.getMessage());");
		src.indentMinus();
		src.println("}");

	}	
	
	/**
	 * main() - proxy generator tool
	 */
	public static void main(String[] args)
	{
		// Only one interface can be given from the command line; the stub and dir arguments are
		// optional and positional.
		if (args.length == 0 || args.length > 3) {
			System.err.println("Usag: StubGen interfaceClassName [stubClassName] [dir]");
			System.exit(1);
		}

		String[] intNames = {args[0]};

		String className = "";
		String dir = "";
		
		if (args.length > 1)
			className = args[1];
		if (args.length > 2)
			dir = args[2];
		try {
			StubGen stubGen = new StubGen(intNames, className, dir);
			stubGen.generate();
			Log.info("[StubGen]: The stub "+stubGen.className+" for interface "+intNames[0]+" was generated.");
			System.exit(0);
		
		}
		catch(StubGenException e){
			Log.error("[StubGen]: Exception durin Generation of stub "+className+" for interface "+intNames[0]+"." );
			Log.error(Helper.getStackTrace(e));
			System.exit(1);
		}
	}
	
}
