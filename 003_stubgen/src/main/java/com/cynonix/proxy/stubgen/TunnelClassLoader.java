package com.cynonix.proxy.stubgen;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;
import com.cynonix.proxy.Tunnel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class loader for generated tunnel stubs: names under "stubs/" are produced on demand by Proxyc
 * into the stub directory, other names go through the shared URLClassLoader built from the server
 * classpath.
 */
public class TunnelClassLoader extends ClassLoader
{
  
  private String stubDir = "";
  private boolean stubReuseEnabled = false;
  
  final static String PROP_CLASSPATH = "com.cynonix.proxy.classpath";
  
  public static URLClassLoader classLoader = null;
  public static String classpath = null;
  static {
    // Runs once per class load, so the server classpath is read from Tunnel.env only then; later
    // changes to that property are not seen by this loader.
    classLoader = createURLClassLoader(); 
  }
  
  final static String defaultStubDir = System.getProperty("java.io.tmpdir");
  
  /**
   * Creates a loader for stubs kept in <code>_stubDir</code>, or in the
   * temporary directory if none is given.
   */
  public TunnelClassLoader(String _stubDir)
  {
    super();
    stubDir = _stubDir;
    if (_stubDir == null || _stubDir.equals(""))
      stubDir = defaultStubDir;
    
    // Drops one trailing separator so that findResource can append "/" plus the resource name
    // without doubling it.
    if(stubDir.endsWith(""+File.separatorChar)) {
      stubDir = stubDir.substring(0, stubDir.length()-1);
    }

    // Boolean.valueOf yields false for a missing property, so stubs are regenerated on every
    // lookup unless reuse is set to "true".
    stubReuseEnabled = 
        Boolean.valueOf((String)Tunnel.env.get("com.cynonix.proxy.stubgen.stub.reuse.enabled")).booleanValue();
  }

  // Loads classes through the shared URL class loader and falls back
  // to generated stub classes.
  public Class findClass(String className) throws ClassNotFoundException
  {
    // Array class names have the form [Lname;
    if (className.startsWith("[L")) {
      // For "[Lfoo.Bar;" this leaves "foo.Bar;", and the next line strips the trailing ';' to give
      // "foo.Bar".
      className = className.substring(2);
      String remoteBaseClassName = className.substring(0, className.length() - 1);
      Class remoteBaseClass = findClass(remoteBaseClassName);
      resolveClass(remoteBaseClass);
      // A zero-length array is built only to obtain its array Class, which carries the component
      // class loaded above.
      Object prototype = Array.newInstance( remoteBaseClass, 0);
      return prototype.getClass();
    }
    
    try {
      // Classes on the server classpath win over stubs; a miss is printed and the lookup continues
      // with stub generation.
      return classLoader.loadClass(className);
    } catch (ClassNotFoundException ex) {
      ex.printStackTrace();
    }
    
    String resourceName = className.replace('.', '/') + ".class";
    byte[] data = null;
    try {
      URL url = findResource(resourceName);
      if (url == null)  {
        throw new Exception("[TunnelClassLoader]: Resource not found: "+resourceName);
      }
      File f = new File(new URI(url.toString()));
      FileInputStream fis = new FileInputStream(f);

      // The whole stub file is read in a single read call sized from the file length.
      data = new byte[(int)f.length()];
      try {
        fis.read(data);
      } finally {
        fis.close();
      }
    }
    catch (Exception ioe)
    {
      throw new ClassNotFoundException("[TunnelClassLoader]: cannot load class: "+
          className+" because: "+ioe.getMessage());
    }

    // Stubs get this loader's protection domain and signers, so they run with the same permissions
    // as the loader class.
    Class cls = defineClass(className, data, 0, data.length, getClass().getProtectionDomain());
    super.setSigners(cls, getClass().getSigners());
    super.resolveClass(cls);
    return cls;

  }


  /**
   * 
   * @see java.lang.ClassLoader#findResource(java.lang.String)
   */
  public URL findResource(String name)
  {
    // Only stub class files are served; every other name yields null, which findClass turns into
    // ClassNotFoundException.
    if (!name.endsWith(".class") || !name.startsWith("stubs/"))
      return null;

    name = name.replace('\\','/');
    String stubname = stubDir + "/" + name;
    stubname = stubname.replace('\\','/');
    String classname = name.substring(0,name.length()-".class".length());
    classname = classname.replace('/','.');
    
    File f = new File(stubname);
    URL url = null;
    
    try
    {
      // Unless reuse is on and the file exists, the stub is regenerated, overwriting any earlier
      // file with the same name.
      if (!stubReuseEnabled || !f.exists())
      {
        createStub(classname);
        // Fresh File instance for the newly generated stub
        f = new File(stubname);
      }
      
      // On a generation failure the exception is printed and null is returned instead of throwing.
      url = f.toURI().toURL();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return url;
  }

  
  /**
   * Finds resources.
   * 
   * @see java.lang.ClassLoader#findResources(java.lang.String)
   */
  public Enumeration findResources(String name) throws IOException
  {
    URL res = findResource(name);
    Vector v = new Vector();
    // The Vector is empty when findResource finds nothing.
    if (res != null) v.add(res);
    return v.elements();
  }

  
  /**
   * Generates the stub class for the given class name.
   * 
   * @param classname
   * @throws StubGenException
   */
  private void createStub(String classname) throws StubGenException
  {
    String[] interfaces = Common.getClassFromStub(classname);
    Proxyc gen = new Proxyc(interfaces, classname, stubDir);
    gen.generate();
  }

  /**
   * @return the stub directory
   */
  public String getStubDir()
  {
    return stubDir;
  }

  /**
   * Creates a new URLClassLoader that loads resources from the entries of
   * <code>_classpath</code>, with <code>_parentClassLoader</code> as its parent.
   *
   * @param _classpath
   * @param _parentClassLoader
   * @return
   */
  public static URLClassLoader createURLClassLoader(String _classpath, ClassLoader _parentClassLoader)
  {
    String[] classPaths = Helper.parseValues(_classpath, File.pathSeparator);
    Log.debug("ClassLoader: CLASSPATH: "+_classpath);
    Vector urls = new Vector();
    try
    {
      for (int i = 0; i < classPaths.length; i++)
      {
        // Directory entries need a trailing separator, because URLClassLoader treats URLs not
        // ending in '/' as jar files.
        if (!classPaths[i].endsWith(".jar")
            && !classPaths[i].endsWith(".zip")
            && !classPaths[i].endsWith(File.separator))
        {
          classPaths[i] += File.separator;
        }
        
        // Entries containing "://" are added twice, as a URL and as a file path; only one of the
        // two will usually resolve.
        if (classPaths[i].indexOf("://") != -1)
          try { urls.add(new URL(classPaths[i])); } catch (MalformedURLException ex) { ex.printStackTrace(); }   // add as a URL
        
        // Also add as a file path
        urls.add(new File(classPaths[i]).toURL());
      }
    }
    catch (MalformedURLException ex)
    {
      ex.printStackTrace();
    }
    URL[] urlEntries = new URL[urls.size()];
    urls.copyInto(urlEntries);
    return URLClassLoader.newInstance(urlEntries, _parentClassLoader);
  }

  /**
   * Formats Classpath based on <code>_libPath</code> 
   * 
   * @param _libPath
   * @return String encoded classpath.
   */
  public static String getClasspathForLibPath(String _libPath) {
    String libPathDynCP = null;
    if (_libPath != null) {
      libPathDynCP = "";
      File libPath = new File(_libPath);
      
      // List jars for classpath
      Vector jars = new FileVector(libPath);
      for (int x=0; x < jars.size(); x++) {
        String jar =((File)jars.elementAt(x)).getPath();
        if (jar.endsWith(".jar") || jar.endsWith(".zip")) {
          // Each jar gets a leading separator, so the list starts with one; correctPaths is relied
          // on to tidy such separators.
          libPathDynCP = libPathDynCP + File.pathSeparatorChar + jar;
        }
      }
      
      // Eventually eliminate double separator chars
      libPathDynCP = Helper.correctPaths(libPathDynCP);
    }
    
    return libPathDynCP;
  }
  
  /**
   * Expands entries ending in *.jar or *.zip into the list of zip/jar files
   * of that directory and returns all entries as one path-separated list.
   * Standard separator for <code>_classPath</code> to parse is ';'.
   * 
   * @param _classPath
   * @return String separated list of classpath items.
   */
  public static String getClasspath(String _classPath) {
    // Parse classpath entries
    String[] classPathEntries = Helper.parseValues(_classPath, ";");

    _classPath = "";
    
    // For each entry ending with *.jar or *.zip, eventually append filelist
    for (int ci=0; ci < classPathEntries.length; ci++) {
      if (classPathEntries[ci].endsWith("*.jar") || classPathEntries[ci].endsWith("*.zip")) {
        
        // Replace with filelist, building the classpath dynamically
        String libPath = classPathEntries[ci].substring(0, 
            classPathEntries[ci].length()-"*.jar".length());

        String libPathDynCP = getClasspathForLibPath(libPath);
        // A null result from getClasspathForLibPath is appended as the text "null".
        _classPath += File.pathSeparator + libPathDynCP;
      
      } else {
        // Simply add entry to classpath
        _classPath += File.pathSeparator + classPathEntries[ci];
      }
    }
    
    return _classPath;
  }
  
  
  /**
   * Creates a URLClassLoader on all libs as identified by property <code>com.cynonix.proxy.server.class.path</code>
   * 
   * @return URLClassLoader instance.
   */
  public static URLClassLoader createURLClassLoader() {
    // Read the server classpath from the tunnel environment
    classpath = (String)Tunnel.env.get("com.cynonix.proxy.server.class.path");
    
    // Expand wildcard entries into their jar/zip files
    classpath = getClasspath(classpath);
    
    return TunnelClassLoader.createURLClassLoader(classpath, TunnelClassLoader.class.getClassLoader());
  }
  
}
