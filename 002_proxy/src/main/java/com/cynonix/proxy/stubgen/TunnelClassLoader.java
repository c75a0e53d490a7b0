package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Tunnel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * It loads client-side stubs (proxies) for server-side remote objects.
 * When a stub class cannot be loaded from the configured classpath, it
 * generates the stub into the stub directory, reads the compiled class file
 * and calls defineClass() method to create a new class.
 */

public class TunnelClassLoader extends ClassLoader {        
    private String stubDir = "";
    private boolean stubReuseEnabled = false; // Is a stub to be reused or not.

    static final String PROP_CLASSPATH="com.cynonix.proxy.classpath";
    public static URLClassLoader classLoader=null;
    public static String classpath = null;
    static final String defaultStubDir;
    
    static {
        classLoader = createURLClassLoader();
        defaultStubDir = System.getProperty("java.io.tmpdir");

    }


    public TunnelClassLoader(String _stubDir) {
        stubDir = _stubDir;
        if (_stubDir==null || _stubDir.equals("")) {
            stubDir = defaultStubDir;
        }

        // remove the last file separator
        if (stubDir.endsWith(File.separatorChar+"")) {
            stubDir = stubDir.substring(0, stubDir.length()-1);
        }

        // Stub reuse is off unless the environment value parses as "true"; a missing value also
        // disables it.
        stubReuseEnabled = Boolean.valueOf((String)Tunnel.env.get("com.cynonix.proxy.stubgen.stub.reuse.enabled")).booleanValue();
    }

    /** Tries to load a class via the URL class loader.
     *  If it was not successful, then it loads it via findResource => defineClass.
     */
    public Class findClass(String className) throws ClassNotFoundException {
      try {
          // Classes on the configured classpath win; only names it cannot load fall through to
          // stub generation.
          return classLoader.loadClass(className);
      } catch(ClassNotFoundException e) {}

      // classname: stubs.com.dash.server.DatabaseManager
      String classFileName = className.replace('.', '/')+".class";

      byte[] bytes = null;
      try {   // try to obtain
          URL url = findResource(classFileName);
          if (url==null) {
              throw new Exception("Resource does not exist. ");
          }

          File f = new File(new URI(url.toString()));
          FileInputStream fis = new FileInputStream(f);
          // A single read() call fills the buffer, and the file length is cast to int.
          bytes = new byte[(int)f.length()];
          try {
              fis.read(bytes);
          } finally {
              fis.close();
          }
      } catch(Exception ioe) {
          ioe.printStackTrace();
          throw new ClassNotFoundException("[TunnelClassLoader]: could not load class: "+className+" "+
                                            ioe.getMessage());
      }

      Class c = defineClass(className, bytes, 0, bytes.length, getClass().getProtectionDomain());
      // The new class gets the same signers as this loader's class.
      super.setSigners(c, getClass().getSigners());
      resolveClass(c);
      return c;
    }

    /** Returns the URL of a stub class file, generating the stub first if needed.
     *  Only names of class files under "stubs/" are handled; for others null is returned.
     *
     * @param name is like generated class name. Let it be stubs/com/dash/server/DatabaseManager.class
     */
    public URL findResource(String name) {
        // example name: stubs/com/dash/server/DatabaseManager.class
        if (!name.endsWith(".class") || !name.startsWith("stubs/")) {
            // Names outside "stubs/" or not ending in ".class" are never generated here.
            return null;
        }

        // generation of '\' happened in a Win box.
        name.replace('\\', '/');
        String fileName = stubDir+"/"+name;

        fileName=fileName.replace('\\', '/');

        // convert from stubs/com/dash/server/DatabaseManager.class to
        //                 stubs.com.dash.server.DatabaseManager
        String className = name.substring(0, name.length()-".class".length()).replace('/', '.');

        File file = new File(fileName);

        // create the stub if it is missing or is not to be reused
        URL url=null;
        try {
            // Without reuse the stub is regenerated on every lookup, even when its class file
            // already exists.
            if (!stubReuseEnabled || !file.exists()) {
                createStub(className);
                file = new File(fileName);
            }

            url=file.toURI().toURL();
        } catch(Exception e) {
            // Generation errors are printed and null is returned, which findClass turns into
            // ClassNotFoundException.
            e.printStackTrace();
        }

        return url;
    }

    /** Returns an enumeration with the single result of findResource, which may be null.
     */
    public Enumeration findResources(String name) throws IOException {
        URL res = findResource(name);
        Vector v = new Vector();
        // The enumeration is empty when findResource finds nothing.
        if (res != null) v.add(res);
        return v.elements();
    }

    // className is like 'stubs.com.dash.server.DatabaseManager'
    private void createStub(String className) throws StubGenException {
        // The interface names are recovered from the stub class name, e.g. from
        // "stubs.com.dash.server.DatabaseManager".
        String[] interfaceNames = Common.getClassFromStub(className);

        // generate Stub java file
        Proxyc proxyc = new Proxyc(interfaceNames, className, stubDir);

        proxyc.generate();
    }

    public String getStubDir() {
        return stubDir;
    }


    public static URLClassLoader createURLClassLoader(String classpath, ClassLoader parent) {
        String[] paths = Helper.parseValues(classpath, File.pathSeparator);
        Log.debug("ClassLoader: CLASSPATH: "+classpath);
        Vector urls = new Vector();
        try {
            for(int i=0; i<paths.length; i++) {
                // check if path is jar or zip file. If no, then add file separator at the end.
                if (!paths[i].endsWith(".jar") && !paths[i].endsWith(".zip") &&
                        !paths[i].endsWith(File.separator)) {
                    // Directories need a trailing separator so URLClassLoader treats them as
                    // directories rather than jar files.
                    paths[i] = paths[i]+File.separator;
                }

                if (paths[i].indexOf("://")!=-1) {
                    // Entries containing "://" are added as given and also as file URLs.
                    urls.add(new URL(paths[i]) );
                }
                urls.add(new java.io.File(paths[i]).toURL());
            }
        } catch(MalformedURLException e) {
            // A malformed entry stops the loop, and only the URLs collected before it are used.
            e.printStackTrace();
        }

        URL[] urlArray = new URL[urls.size()];
        urls.copyInto(urlArray);
        return URLClassLoader.newInstance(urlArray, parent);
    }

    /** Returns a classpath representation for 'lib' folder.
     *  For example, for Unix platforms it will look like this:
     *  phelper.jar:jspeed.jar
     */
    public static String getClasspathForLibPath(String libClasspath) {
        String classpath=null;
        if (libClasspath!=null) {
            classpath = "";
            File file = new File(libClasspath);
            Vector files = new FileVector(file);

            for(int i=0; i<files.size(); i++) {
                String fileName = ((File)files.elementAt(i)).getPath();
                if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                    // Every entry starts with a path separator, so the result begins with one,
                    // e.g. ":a.jar:b.jar".
                    classpath += File.pathSeparatorChar+fileName;
                }
            }
            // correct a path for windows platform
            classpath = Helper.correctPaths(classpath);
        }

        return classpath;
    }

    /** Classpath string elements are separated with ';'. Elements are copied to the resulting classpath.
     If a one of folders is defined with wildcard like D:\jproxy\lib\*.zip or D:\jproxy\*.jar, then
     all jar and zip files from that folder will be added to a classpath.

     Example: c:\svn;j:\classes;c:\myprojects\proxy\lib\;c:\jproxy\*.jar
     */
    public static String getClasspath(String classpath) {
        String[] paths = Helper.parseValues(classpath, ";");
        classpath=""; // new string will be added here

        for(int i=0; i<paths.length; i++) {
            // if it is not wildcard, then copy element of classpath to a new classpath
            if (!paths[i].endsWith("*.jar") && !paths[i].endsWith("*.zip") ) {
                classpath+= File.pathSeparator+paths[i];
            } else {
                // if it is a wildcard _(*.jar, *.zip) then add all jar and zip files from this directory
                String libClasspath = paths[i].substring(0, paths[i].length()-"*.jar".length() );
                libClasspath = getClasspathForLibPath(libClasspath);
                classpath += File.pathSeparator+libClasspath;
            }
        }

        return classpath;
    }

    public static URLClassLoader createURLClassLoader() {
        classpath = (String)Tunnel.env.get("com.cynonix.proxy.server.class.path");

        // converts wildcard classpath to a list of jar and zip files from specified folders.
        classpath = getClasspath(classpath);

        // The parent is the loader that loaded this class.
        ClassLoader parent = TunnelClassLoader.class.getClassLoader();
        return TunnelClassLoader.createURLClassLoader(classpath, parent);
    }
}
