package com.cynonix.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper.java
 * <p>
 * This class provide a number of helper methods which are shared
 * between JProxy Server packages.
 *
 */
public class Helper {

    /**
     * Filled by loadProxyInterfaces; isRemote and findRemote read it.
     */
    private static Vector remoteClasses = null;

    public static final String DEFAULT_REMOTE_CLASSES = "java.rmi.Remote,javax.jms.ConnectionFactory,javax.jms.Connection,"
            + "javax.jms.Session,javax.jms.MessageProducer,javax.jms.MessageConsumer,javax.jms.Message,"
            + "javax.jms.Destination,javax.naming.Context,org.omg.CORBA.Object,com.cynonix.proxy.callback.CallbackServer";


    static {
        // initialize predefined proxy interfaces...
        loadProxyInterfaces();
    }

    /**
     * Get Callback Interface Name
     *
     * @param methodName some method name
     * @return the Callback Interface Name
     */
    public static String getCallbackInterfaceName(String methodName) {
        // Strips the three-letter prefix: "addActionListener" gives "ActionListener". Any other
        // name gives null.
        boolean isCallback = methodName.startsWith("set") || methodName.startsWith("add");
        isCallback = isCallback && methodName.endsWith("Listener");
        String interName = null;
        if (isCallback) {
            interName = methodName.substring(3);
        }
        return interName;
    }

    /**
     * Find interface by short name
     *
     * @param name name of interface
     * @param cl   class to reflection
     * @return the code interface
     */
    public static Class findInterfaceByName(String name, Class cl) {
        Class inter = null;
        Class[] interfaces = cl.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {

            String s = interfaces[i].getName();
            // Compares only the part after the last dot, so a nested interface is matched as
            // "Outer$Inner". The search goes depth-first through superinterfaces; interfaces of
            // superclasses are not searched.
            s = s.substring(s.lastIndexOf(".") + 1);
            if (s.equals(name)) {
                inter = interfaces[i];
            } else {
                inter = findInterfaceByName(name, interfaces[i]);
            }

            if (inter != null) {
                break;
            }
        }
        return inter;
    }

    /**
     * Get all interfaces
     *
     * @param cl the some class
     * @return the list implemented interfaces
     */
    public static Class[] getAllInterfaces(Class cl) {
        Class[] is = null;
        Class[] interfaces = cl.getInterfaces();
        // An interface reached along several paths is listed more than once; interfaces of
        // superclasses are not included.
        Vector i = new Vector();
        for (int j = 0; j < interfaces.length; j++) {
            i.addElement(interfaces[j]);
            Class[] cs = getAllInterfaces(interfaces[j]); // recursive invoke
            for (int k = 0; k < cs.length; k++) {
                i.addElement(cs[k]);
            }
        }
        is = new Class[i.size()];
        for (int k = 0; k < i.size(); k++) {
            is[k] = (Class) i.elementAt(k);
        }
        return is;
    }

    /**
     * Find method
     *
     * @param declaringClass the class for finding method
     * @param name           the name of method
     * @param argTypes       the types of arguments
     * @return the method for invoking
     */
    public static Method findMethod(Class declaringClass, String name, Class[] argTypes) {
        Method method = null;
        Method[] methods = declaringClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                Class[] as = methods[i].getParameterTypes();
                // Without an exact type match the last overload with this name and argument count
                // is returned; null if there is none.
                if (as.length == argTypes.length) {
                    method = methods[i];
                    // an overload with exactly these types is taken at once
                    if (java.util.Arrays.equals(as, argTypes)) break;
                }
            }
        }

        return method;
    }

    /**
     * Find constructor
     *
     * @param declaringClass the class for finding method
     * @param argTypes       the types of arguments
     * @return the method for invoking
     */
    public static Constructor findConstructor(Class declaringClass, Class[] argTypes) {
        Constructor method = null;
        Constructor[] methods = declaringClass.getConstructors();

        for (int i = 0; i < methods.length; i++) {
            Class[] as = methods[i].getParameterTypes();
            if (as.length == argTypes.length) {
                boolean suitable = true;
                for (int j = 0; j < as.length; j++) {
                    // A null argument type stands for any parameter. Primitive parameters need the
                    // primitive class, since int.class is not assignable from Integer.class.
                    if (argTypes[j] != null && !as[j].isAssignableFrom(argTypes[j])) {
                        // argument is not suitable for given parameter
                        suitable = false;
                        break;
                    }
                }
                if (suitable) {
                    // When several constructors fit, the last one in getConstructors order wins;
                    // null if none fits.
                    method = methods[i];
                }
            }
        }

        return method;
    }


    public static void loadProxyInterfaces() {
        // Called from the static initializer, so this property must be in Tunnel.env before Helper
        // is first used, or this method called again. Names are split on commas or semicolons,
        // blanks are skipped, and a class that cannot be loaded is only logged.
        String s = (String) Tunnel.env.get("com.cynonix.proxy.remote.classes");
        if (s == null) {
            s = DEFAULT_REMOTE_CLASSES;
        }

        // The list is replaced whole, not extended.
        remoteClasses = new Vector();
        StringTokenizer st = new StringTokenizer(s, ",;");
        while (st.hasMoreElements()) {
            try {
                s = st.nextToken().trim();
                if (s.length() > 0) {
                    remoteClasses.addElement(Class.forName(s));
                }
            } catch (Exception e) {
                Log.warning("[Helper]: Warning: Could not load interface: " + e.getMessage());
            }
        }
    }

    /**
     * Find remote interfaces
     *
     * @param resultType the result type
     * @return the array of remote interfaces
     */
    public static Class[] findRemote(Class resultType) {
        Class[] cs = resultType.getInterfaces();
        // Keyed by class name so an interface reached along several paths appears once; the order
        // of the returned array is not defined.
        Hashtable h = new Hashtable();
        for (int j = 0; j < cs.length; j++) {
            if (isRemote(cs[j])) {
                // Interfaces extending Remote or CORBA Object, or named from a java or javax
                // package, are kept as they are. Any other remote interface is kept only if listed
                // by exact name; otherwise its listed ancestors are collected instead, so an
                // interface MySession extending javax.jms.Session yields javax.jms.Session.
                if (java.rmi.Remote.class.isAssignableFrom(cs[j]) || org.omg.CORBA.Object.class.isAssignableFrom(cs[j]) || cs[j].getName().startsWith("java")) {
                    h.put(cs[j].getName(), cs[j]);
                } else {
                    Enumeration en = remoteClasses.elements();
                    while (en.hasMoreElements()) {
                        Class c = (Class) en.nextElement();
                        if (c.getName().equals(cs[j].getName())) {
                            h.put(cs[j].getName(), cs[j]);
                            break;
                        }
                    }
                    Class[] cs1 = findRemote(cs[j]);
                    for (int i = 0; i < cs1.length; i++) {
                        h.put(cs1[i].getName(), cs1[i]);
                    }
                }
            }
        }
        // a class also has the remote interfaces that its superclasses implement
        if (resultType.getSuperclass() != null) {
            Class[] inherited = findRemote(resultType.getSuperclass());
            for (int k = 0; k < inherited.length; k++) {
                h.put(inherited[k].getName(), inherited[k]);
            }
        }
        cs = new Class[h.size()];
        int i = 0;
        for (Enumeration e = h.elements(); e.hasMoreElements(); i++) {
            cs[i] = (Class) e.nextElement();
        }
        return cs;
    }

    /**
     * Is class is remote?
     *
     * @param c the class for check
     * @return true if class is remote
     */
    public static boolean isRemote(Class c) {
        boolean res = false;
        // True when c is, extends or implements any listed class.
        Enumeration e = remoteClasses.elements();
        while (e.hasMoreElements()) {
            Class i = (Class) e.nextElement();
            if (i.isAssignableFrom(c)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Deserialize object from input stream.
     * Here you may decompress input stream if compression turn on
     *
     * @param is     input stream
     * @param loader Adaptive class loader
     * @return the object
     */


    public static SerializableData deserializeObject(InputStream is, ClassLoader loader, Invocator invocator) throws IOException, ClassNotFoundException {

        boolean isCompression = false;
        String header = "";

        try {
            // The header is read one byte at a time so that no byte of the serialized object after
            // it is consumed. Reading stops after the first "JP>", within 512 bytes; end of
            // stream, a zero byte or a newline before that fails the call.
            for (int j = 0; j < 512; j++) {
                int i = is.read();
                if (i == -1 || i == 0 || (char) i == '\n') {
                    throw new IOException("[Helper] deserializeObject: the Stream is corrupted. JProxy header was not found. ");
                }
                header = header + (char) i;
                if (header.endsWith("JP>")) {
                    break;
                }
            }
        } catch (IOException ioe) {
            // a stream without the header cannot be read
            throw ioe;
        }

        header = header.trim();
        // The header has the form "<versionJP:v><JP>", or "<versionJP:v><zipJP>" when compressed,
        // as serializeObject writes it; here version becomes "v".
        int start = header.indexOf("<versionJP:") + "<versionJP:".length();
        String version = header.substring(start, header.indexOf(">", start));

        String clientVersion = (String) Tunnel.env.get("com.cynonix.proxy.version");
        // A version mismatch is only logged; the object is still read.
        if (clientVersion != null && !version.equals(clientVersion)) {
            Log.warning("WARNING: JProxy Local Version \"" + clientVersion + "\" is not equal Remote Version \"" + version + "\"");
        }

        if (header.endsWith("zipJP>")) {
            isCompression = true;
            Log.debug("[Helper]: IN compression detected.");
            // decompress input stream
            if (Tunnel.features != null) {
                try {
                    // Decompression happens only when Tunnel.features is set and has a static
                    // decomp method; otherwise the stream is read as it is.
                    Method methodInst = Tunnel.features.getDeclaredMethod("decomp", InputStream.class);
                    is = (InputStream) methodInst.invoke(null, new Object[]{is});
                } catch (NoSuchMethodException nsme) {
                    // just ignore
                } catch (IllegalAccessException iae) {
                    // just ignore
                } catch (InvocationTargetException ite) {
                    throw (IOException) ite.getTargetException();
                }
            }
        }

        ObjectInputStream in = null;
        // With a loader the input stream is built by class name; any failure in doing so becomes
        // an IOException.
        if (loader != null) {
            try {
                in = (ObjectInputStream) Helper.construct("com.cynonix.proxy.server.AdaptiveObjectInputStream", new Class[]{InputStream.class, ClassLoader.class, Invocator.class}, new Object[]{is, loader, invocator});
            } catch (Throwable t) {
                Log.error("[Helper] error during instantiation of AdaptiveObjectInputStream : \r\n" + Helper.getStackTrace(t));
                throw new IOException("[Helper] error during instantiation of AdaptiveObjectInputStream", t);
            }
        } else {
            in = new ObjectInputStream(is);
        }
        Object object = in.readObject();
        // The result records whether the input was compressed.
        SerializableData res = new SerializableData(isCompression, object);

        return res;
    }

    /**
     * Serialize object to byte array.
     * Here you may compress byte array if compression turn on
     *
     * @param data   SerializableData
     * @param loader Adaptive class loader
     * @return the byte array
     */
    public static byte[] serializeObject(SerializableData data, ClassLoader loader, Invocator invocator) throws IOException {
        // Compression needs both Tunnel.features and data.isCompressed.
        boolean useCompression = Tunnel.features == null ? false : data.isCompressed;

        // if using compression, add a header <zipJP> or <JP> otherwise
        String header = useCompression ? "<zipJP>" : "<JP>";
        // A missing version property is written as "<versionJP:null>".
        header = "<versionJP:" + (String) Tunnel.env.get("com.cynonix.proxy.version") + ">" + header;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(header.getBytes());
        baos.flush();
        // serialize object
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        if (!useCompression) {
            // Without compression the object bytes go straight after the header in the same
            // buffer, so buf holds header and object together.
            baos1 = baos;
        }
        ObjectOutputStream oos = null;
        // a batch of results is written in the context of its first request
        Object request = data.object instanceof Object[] ? (((Object[]) data.object).length > 0 ? ((Object[]) data.object)[0] : null) : data.object;
        if (loader != null) {
            try {
                oos = (ObjectOutputStream) Helper.construct("com.cynonix.proxy.server.AdaptiveObjectOutputStream", new Class[]{OutputStream.class, ClassLoader.class, Invocator.class, Marshalable.class}, new Object[]{baos1, loader, invocator, (Marshalable) request});
            } catch (Throwable t) {
                Log.error("[Helper] error during instantiation of AdaptiveObjectOutputStream : \r\n" + Helper.getStackTrace(t));
                throw new IOException("[Helper] error during instantiation of AdaptiveObjectOutputStream", t);
            }
        } else {
            oos = new ObjectOutputStream(baos1);
        }
        oos.writeObject(data.object);
        oos.flush();
        byte[] buf = baos1.toByteArray();
        if (useCompression) {
            // compress object
            try {
                // With compression the object is serialized into its own buffer; comp gets those
                // bytes and the stream holding the header, and whatever it returns is the whole
                // message.
                Method methodInst = Tunnel.features.getDeclaredMethod("comp", byte[].class, ByteArrayOutputStream.class);
                buf = (byte[]) methodInst.invoke(null, new Object[]{buf, baos});
            } catch (NoSuchMethodException nsme) {
                // just ignore
            } catch (IllegalAccessException iae) {
                // just ignore
            } catch (InvocationTargetException ite) {
                throw (IOException) ite.getTargetException();
            }
        }
        return buf;
    }

    /**
     * Parse URL to protocol, host, port, context
     *
     * @param url the url for parsing
     * @return the string array with protocol, host, port, context
     */

    public static String[] parseURL(String url) {
        String[] res = new String[4];    // return value
        url = url == null ? "" : url.trim();
        String protocol = "";  // protocol like 'http://'
        String host = "";
        String port = "";
        String context = "";
        int i = url.indexOf("://");
        if (i != -1) {
            protocol = url.substring(0, i + 3);
            url = url.substring(i + 3);
        }
        // The context is cut off before the port is searched, so a colon in the path is not taken
        // for a port.
        i = url.indexOf('/');
        if (i != -1) {
            context = url.substring(i);
            url = url.substring(0, i);
        }
        i = url.indexOf(":");
        if (i != -1) {
            port = url.substring(i);
            url = url.substring(0, i);
        }
        host = url;

        res[0] = protocol;
        res[1] = host;
        res[2] = port;
        res[3] = context;
        return res;
    }

    /**
     * Construct Full URL with port, host, context by url parameters
     *
     * @param url         main url
     * @param propertyUrl url defined inside properties
     * @param defaultUrl  url defined inside static fields
     * @return the full url
     */

    public static String constructUrl(String url, String propertyUrl, String defaultUrl) {
        String[] parsedPropertyUrl = parseURL(propertyUrl);
        String[] parsedDefaultUrl = parseURL(defaultUrl);
        String[] parsedUrl = parseURL(url);
        String res = "";
        for (int i = 0; i < parsedUrl.length; i++) {
            if (parsedUrl[i].length() == 0) {
                // url was not defined.
                parsedUrl[i] = parsedPropertyUrl[i].length() == 0 ? parsedDefaultUrl[i] : parsedPropertyUrl[i];
                // parsedUrl[i] can contain ':' symbol
                if (parsedUrl[i].length() == 0) parsedUrl[i] = "";
            }
            // Only the protocol is lowercased.
            if (i == 0) parsedUrl[0] = parsedUrl[0].toLowerCase();
            res += parsedUrl[i];
        }
        return res;
    }

    /**
     * Invoke code
     *
     * @param obj        can be class or object
     * @param methodName method name
     * @param argTypes   types of method arguments
     * @param args       arguments of method
     * @return code result
     * @throws Throwable if invoked code throw an exception
     */

    public static Object invoke(Object obj, String methodName, Class[] argTypes, Object[] args) throws Throwable {
        try {
            Class cl = null;
            if (obj instanceof Class) {
                cl = (Class) obj;
            } else if (obj instanceof String) {
                cl = java.lang.Class.forName((String) obj);
            } else {
                cl = obj.getClass();
            }
            // getMethod finds only public methods with exactly these parameter types. For a Class
            // or class name, obj itself is still passed as receiver, which only a static method
            // ignores.
            Method method = cl.getMethod(methodName, argTypes);
            return method.invoke(obj, args);
        } catch (InvocationTargetException ite) {
            // Unwrapped so callers see the invoked code's own exception.
            Throwable t = ite.getTargetException();
            throw t;
        }
    }

    /**
     * Construct code
     *
     * @param _class   can be class or class name
     * @param argTypes types of method arguments. May be null.
     * @param args     arguments of method. May be null
     * @return created object
     * @throws Throwable if invoked code throw an exception
     */

    public static Object construct(Object _class, Class[] argTypes, Object[] args) throws Throwable {

        try {
            Class cl = null;
            if (_class instanceof Class) {
                cl = (Class) _class;
            } else if (_class instanceof String) {
                cl = java.lang.Class.forName((String) _class);
            }
            // Null argTypes and args select the public no-argument constructor. A _class that is
            // neither Class nor String leaves cl null and throws NullPointerException.
            Constructor con = cl.getConstructor(argTypes == null ? new Class[0] : argTypes);
            return con.newInstance(args == null ? new Object[0] : args);
        } catch (InvocationTargetException ite) {
            Throwable t = ite.getTargetException();
            throw t;
        }
    }

    /**
     * Return class name
     *
     * @param c - class
     * @return the class name
     */
    public static String getClassName(Class c) {
        String name;
        if (c.isArray()) {
            // Arrays are named as in source, e.g. "int[][]" rather than "[[I".
            name = getClassName(c.getComponentType()) + "[]";
        } else {
            name = c.getName();
        }
        return name;
    }

    /**
     * Return class inheritance
     *
     * @param c - class
     * @return the class inheritance
     */
    public static Class[] getClassInheritance(Class c) {
        Vector v = new Vector();
        // Lists c first, then each superclass up to Object; the length serves as depth, 1 for
        // Object and for interfaces.
        do {
            v.add(c);
            c = c.getSuperclass();
        } while (c != null);
        return (Class[]) v.toArray(new Class[0]);
    }

    /**
     * Return declared exception
     *
     * @param method         the method
     * @param exceptionClass the exception
     * @return the declared exception if method declare it, else return null.
     */
    public static Class findDeclaredException(Method method, Class exceptionClass) {
        Class[] exceptions = method.getExceptionTypes();
        Vector v = new Vector();
        // Collects declared types equal to exceptionClass or its supertypes; an exact match ends
        // the scan.
        for (int i = 0; i < exceptions.length; i++) {
            if (exceptionClass.equals(exceptions[i])) {
                v.add(exceptions[i]);
                break;
            } else if (exceptions[i].isAssignableFrom(exceptionClass)) {
                v.add(exceptions[i]);
            }
        }
        if (v.isEmpty()) {
            return null;
        }
        int maxDepth = 0;
        int index = 0;
        // The deepest candidate, the most specific, wins; on equal depth the first. For a method
        // declaring Exception and IOException, asked about FileNotFoundException, IOException
        // (depth 4) beats Exception (3).
        for (int i = 0; i < v.size(); i++) {
            Class c = (Class) v.get(i);
            int depth = getClassInheritance(c).length;
            if (depth > maxDepth) {
                maxDepth = depth;
                index = i;
            }
        }
        return (Class) v.get(index);
    }

    /**
     * Return stack trace
     *
     * @param t exception
     * @return the stack trace
     */
    public static String getStackTrace(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        t.printStackTrace(writer);
        writer.flush();
        // The platform default charset is used for both encoding and decoding.
        return new String(baos.toByteArray());
    }

    /**
     * Return method as string
     *
     * @param method method
     * @return the method as string
     */
    public static String method2String(Method method) {
        return method.getDeclaringClass().getName() + " " + method.toString();
    }
}
