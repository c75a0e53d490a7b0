/*
 * Writes the Java source for a stub class that implements the given interfaces plus
 * java.io.Serializable and Tunnelizable, and sends each interface method call to a handler
 * object's "invoke" method through StubHelper. The constructor loads the interfaces through
 * TunnelClassLoader's shared URL loader, works out the class name, package and output path, and
 * opens the output file. generate() must then be called once: it writes the package, imports,
 * class header, handler field, constructor, handler accessors and business methods in that order,
 * then closes the file. main runs this for a single interface named on the command line.
 */
package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Wraper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

public class StubGen {
    IndentedFile src = null;
    public Class[] interfaceClasses = null;
    public String[] interfaceNames = null; // interface class names
    /**
     * Simple names, index for index with interfaceNames.
     */
    public String[] justInterfaceNames = null;
    public String className = "";
    public String justClassName = "";
    public String fileName = "";
    public String packageName = "";
    /**
     * Kept without a trailing separator; "" means fileName stays relative to the current
     * directory.
     */
    public String dir = "";
    public String classpath = "";
    public ClassLoader loader = null;   

    /** StubGen Constructor
    *  @param _interfaceNames names of interfaces implemented by a stub
    *  @param _className name of a stub to generate. If it is empty "" or null, then a name is derived
    *              from the interface names.
    *  @param _dir base directory to save stub. If  it is empty "" or null, then a stub will be generated in
    *              current directory.
    * @param _classpath   classpath stored with the generator.
     */
    public StubGen(String[] _interfaceNames, String _className, String _dir, String _classpath) throws StubGenException {
        interfaceNames = _interfaceNames;
        // _interfaceNames must not be null, since both arrays take their size from its length.
        justInterfaceNames = new String[interfaceNames.length];
        interfaceClasses = new Class[interfaceNames.length];
        classpath = _classpath;
        if ((_dir == null) || _dir.equals("")) {

        } else {
            // remove last file separator
            if (!_dir.endsWith(File.separatorChar + "")) {
                dir =_dir;
            } else {
                // For example "out/" becomes "out", so the later join adds only one separator.
                dir = _dir.substring(0, _dir.length() - 1);
            }
        }
        // Interfaces are looked up on the classpath configured for TunnelClassLoader. Passing
        // false to Class.forName loads them without running their static initializers.
        loader = TunnelClassLoader.classLoader;

        for(int i=0; i<interfaceNames.length; i++) {
            try {
                interfaceClasses[i] = Class.forName(interfaceNames[i], false, loader);
                justInterfaceNames[i] = Common.getJustClassName(interfaceNames[i]);
            } catch(ClassNotFoundException ee) {
                throw new StubGenException((_interfaceNames[i] + " interface is not found"));
            }

            // A class that is found but is not an interface is rejected here, before any output
            // file is created.
            if (!interfaceClasses[i].isInterface()) {
                throw new StubGenException((interfaceNames[i] + " is not an interface"));
            }
        }

        if ((_className == null) || _className.equals("")) {
            // An empty or null _className falls back to a name built from all the interface names.
            className = Common.getStubClassName(interfaceNames);
        } else {
            className = _className;
        }

        justClassName = Common.getJustClassName(className);
        packageName = Common.getPackageName(className);

        // replace dots with file separators
        fileName=className.replace('.', File.separatorChar) + ".java";
        if (!dir.equals("")) {
            fileName = dir+File.separatorChar+fileName;
        }

        try {
            // The output file is opened here, so the constructor alone creates it, even if
            // generate is never called.
            src = new IndentedFile(fileName);           
        } catch(IOException e) {
            Log.error("[StubGen]: ERROR: "+e);
            throw new StubGenException("Cannot create '"+fileName+"' file");
        }
    }

    /**
     * The class header must come before the opening brace. The header is printed at indent zero,
     * and the members are printed one level deeper until the closing brace.
     */
    void generate() throws StubGenException {
        genPackage();
        genImport();
        genClassHeader();
        src.println("{");
        src.indentPlus();

        genVariables();

        genConstructor();

        genMethods();

        // A single list is shared across all interfaces and recursion levels, so a signature
        // reached through two interfaces is written only once.
        Vector methAlreadyGen = new Vector(); // methods already generated in stub
        for(int i=0; i<interfaceClasses.length; i++) {
            genBussinessMethodsOfInt(interfaceClasses[i].getMethods(), interfaceClasses[i], methAlreadyGen);
        }

        src.indentMinus();
        src.println("}");

        src.println();

        try {
            src.close();
        } catch(IOException ioe) {
            throw new StubGenException("IOException during writing to "+fileName+". "+ioe.toString());
        }
    }

    void genPackage() {
        src.println("//");
        src.println("// "+className +".java");
        src.println("// It is automatically generated via the StubGen tool.");
        src.println("//");
        src.println();
        src.println("package "+packageName+";");
        src.println();
    }

    void genImport() throws StubGenException {
        src.println("import com.cynonix.proxy.StubHelper;");
        src.println("import com.cynonix.proxy.Tunnelizable;");
        src.println("import java.lang.reflect.Method;");
        src.println();
    }

    void genVariables() throws StubGenException {
        // The single field of the generated class. It holds whatever object the constructor or
        // setTunnelInvocationHandler receives.
        src.println("private Object handler = null;");
        src.println();
    }

    void genClassHeader() {
        src.println("public class "+ justClassName);
        src.indentPlus();
        src.println("implements");
        src.indentPlus();
        src.println("java.io.Serializable,");
        src.println("Tunnelizable, ");
        for(int i=0; i<interfaceNames.length; i++) {
            // Every interface name except the last gets a trailing comma. With A and B, the lines
            // are "A," and "B".
            src.println(interfaceNames[i]+(i+1==interfaceNames.length?"":","));
        }
        src.indentMinus();
        src.indentMinus();
    }

    void genConstructor() throws StubGenException {
        // constructor
        src.println("public "+justClassName+"(Object _handler)");
        src.println("{");
        src.indentPlus();
        src.println("handler = _handler;");
        src.indentMinus();
        src.println("}");
        src.println();
    }

    void genMethods() {
        // getTunnelInvocationHandler(), setTunnelInvocationHandler(Object h)
        src.println("public Object getTunnelInvocationHandler()");
        src.println("{");
        src.indentPlus();
        // The generated getter passes the stored handler through StubHelper on every call and
        // stores the result. Each generated business method calls this getter.
        src.println("handler = StubHelper.getTunnelInvocationHandler(handler);");
        src.println("return handler;");
        src.indentMinus();
        src.println("}");
        src.println();

        src.println("public void setTunnelInvocationHandler(Object _handler)");
        src.println("{");
        src.indentPlus();
        src.println("handler = _handler;");
        src.indentMinus();
        src.println("}");
        src.println();
    }

    /**
     * methods is the full getMethods() array of the top-level interface, including inherited
     * methods. Each level emits only the methods declared by intrf, then recurses with the same
     * array into its super-interfaces. Inherited methods are therefore written when the walk
     * reaches the interface that declares them.
     */
    void genBussinessMethodsOfInt(Method[] methods, Class intrf, Vector methAlreadyGen) throws StubGenException {
        for (int m=0; m < methods.length; m++) {
            Method method = methods[m];
            String methString = Common.convertMethod(method);
            if (!method.getDeclaringClass().equals(intrf) || methAlreadyGen.contains(methString)) {
                continue;
            }

            genBussinessMethod(method);
            src.println();
            methAlreadyGen.add(methString);
        }

        // process super interfaces
        Class[] superIntrfs = intrf.getInterfaces();
        for(int i=0; i<superIntrfs.length; i++) {
            genBussinessMethodsOfInt(methods, superIntrfs[i], methAlreadyGen);
        }

    }

    void genBussinessMethod(Method method) throws StubGenException {
      Class[] params = method.getParameterTypes();
      // This flag controls three steps: the declaration of result, the assignment from the
      // invocation, and the final return.
      boolean isReturnValue = !Common.isVoid(method.getReturnType());

      // generate method Signature
      src.println(Common.method2String(method));
      src.println("{");
      src.indentPlus();

      if (isReturnValue) {
          // result is declared before the try block so it is still in scope for the return
          // statement after the catch blocks.
          src.println(Common.getClassName(method.getReturnType())+" result = "+Common.getDefaultValue(method.getReturnType()) + ";");
      }

      src.println("try {");
      src.indentPlus();

      src.println("Method method = null;");
      // get method object
      src.println("Class cl = this.getClass();");
      Class[] args = method.getParameterTypes();
      String argTypesStr = "";
      for (int p=0; p < args.length; p++) {
          if (p>0) {
              argTypesStr +=(", ");
          }
          argTypesStr += Common.getClassName(args[p]) + ".class";
      }
      src.println("Class[] argTypes = {"+ argTypesStr+"};");

      // At run time the stub finds the Method object on its own class, by name and parameter
      // types. Because the stub implements the interface, it has the same public method.
      src.println("method = cl.getMethod(\""+method.getName() +"\", argTypes);");

      // prepare arguments array
      String argStr = "";
      for (int p=0; p < params.length; p++) {
          if (p>0) {
              argStr += ", ";
          }
          if (params[p].isPrimitive()) {
              Wraper w = Wraper.getWraper(params[p]);
              String cn = Common.getJustClassName(w.type.getName());
              // Parameters are referenced as p1, p2, and so on, counting from one. A primitive
              // parameter is wrapped in a new instance of its wrapper class so that it fits in the
              // Object[] array.
              argStr += "new "+cn + "(p"+(p+1)+")";
          } else {
            argStr += "p"+(p+1);
          }
      }
      // The array is passed, along with the stub itself and the Method object, to the handler's
      // invoke(Tunnelizable, Method, Object[]) through StubHelper.
      src.println("Object[] args = {"+argStr+"};");

      // invocation is passed to receiver
      src.println("Object o = StubHelper.invoke( getTunnelInvocationHandler(), \"invoke\", new Class[]{Tunnelizable.class, Method.class, Object[].class}, new Object[]{(Tunnelizable)this, method, args});");

      if (isReturnValue) {
          src.print("result = ");
          if (method.getReturnType().isPrimitive()) {
              Wraper w = Wraper.getWraper(method.getReturnType());
              String s = Common.getClassName(w.type);
              s = Common.getJustClassName(s);
              // For a primitive return, the Object result is cast to the wrapper's simple name and
              // then unwrapped with the method that Wraper names for that type.
              src.println("(("+s+")o)."+w.unwraper.getName()+"();");
          } else {
             // For a reference return, the value is a plain cast, so the handler must return an
             // instance of the declared type.
             src.println("("+Common.getClassName(method.getReturnType())+")o;");
          }

        }

      // close Try
      src.indentMinus();
      src.println("}");

      genCatch(method);

      if (isReturnValue) {
          src.println("return result;");
      }

      src.indentMinus();
      src.println("}");
   }

    /**
     * Each declared exception gets its own rethrowing catch, so checked exceptions reach the
     * caller unchanged. These catches must come before the Throwable catch; if they came after it,
     * they would be unreachable and the generated class would not compile.
     */
    void genCatch(Method method) {
        Class[] exceptions = method.getExceptionTypes();

        for(int i=0; i<exceptions.length; i++) {
            src.println("catch("+exceptions[i].getName()+" e"+i+"){");
            src.indentPlus();
            src.println("throw e"+i+";");
            src.indentMinus();
            src.println("}");
        }

        // catch(Throwable ee)
        src.println("catch (Throwable ee) {");
        src.indentPlus();
        src.println("ee.printStackTrace();");
        // Any other failure is printed and then rethrown as a RuntimeException that keeps only the
        // message.
        src.println("throw new RuntimeException(\"StubGen Exception: \"+ee.getMessage());");
        src.indentMinus();
        src.println("}");
    }

    public static void main(String[] args) {
        // One to three arguments are accepted: the interface, an optional stub name and an
        // optional directory.
        if ((args.length==0) || (args.length>3)) {
            System.err.println("Usag: StubGen interfaceClassName [stubClassName] [dir]");
            System.exit(1);
        }

        String[] intNames = new String[]{args[0]};
        String className = "";
        String dir = "";
        if (args.length > 1) {
            className = args[1];
        }

        if (args.length > 2) {
            dir = args[2];
        }

        try {
            // An empty className here makes the constructor derive the name, and an empty
            // classpath is stored.
            StubGen stubGen = new StubGen(intNames, className, dir, "");
            stubGen.generate();
            Log.info("[StubGen]: The stub "+className+" for interface "+intNames[0]+" was generated.");
            System.exit(0);
        } catch(StubGenException e) {
            Log.error("[StubGen]: Exception durin Generation of stub "+ className + " for interface "+intNames[0]+".");
            Log.error(Helper.getStackTrace(e));
            System.exit(1);
        }

    }
}
