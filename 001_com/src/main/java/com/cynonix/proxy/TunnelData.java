/*
 * Builds and carries one request and later its reply between client and server. The static
 * factories pick a request type (stub, construct, invoke, reference or destruct), and the
 * constructor stamps each instance with a fresh request id, the JVM-wide session id and the local
 * dynamic-proxy flag. The receiving side then resolves the target through getInterfaces,
 * getConstructor or getMethod. The single data field holds the arguments going out and the result
 * coming back, while exception carries a remote failure. Methods are named by signature strings
 * from createMethodString, and resolved Methods are cached per class in a static map.
 */
package com.cynonix.proxy;

import com.cynonix.proxy.util.Hashtable2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TunnelData implements Marshalable, Cloneable {
	/**
	 * Shared counter behind requestId; the constructor increments it under the class lock, so the
	 * first request made in a JVM gets 1.
	 */
	static int currentRequestId=0; 
	/**
	 * Keys are the class name, a dot, then the signature string from createMethodString, so
	 * overloads of one name get separate entries.
	 */
	static Hashtable2 methodMap=new Hashtable2();
	/**
	 * Fixed when the class loads, so every request from this JVM reports the same session id.
	 */
	private static long defaultSessionId=System.currentTimeMillis();

	//It needs to be transient because static variables are not
	//sendable over the wire. It does mean that each JVM should know
	//if it supports its own DynamicProxy
	private static transient boolean useDynamicProxyChecked = false;
	private static transient boolean useDynamicProxy = false;

	transient int methodId=0;
	protected long objectId=0;

	private long sessionId=defaultSessionId; //by default, the time this class was loaded
	int requestId=0;
	int requestType=0;
	String methodName=null;
	String className=null;
	boolean[] isPrimitives=null;
	String[] interfaceNames=null;
	boolean isDynamicProxy=false;
	Object data=null;
	String serverUrlStr=null;
	Throwable exception=null;

	//checks once whether this JVM supports dynamic proxies
	public static synchronized boolean supportsDynamicProxyLocal() {

		// After the first call the cached answer is returned without probing again, and the flag
		// is set before the probe so a failed probe also counts as checked.
		if(useDynamicProxyChecked) {
			return useDynamicProxy;
		}

		try {
			useDynamicProxyChecked=true;
			Class.forName("java.lang.reflect.Proxy");
			useDynamicProxy=true;
		} catch (ClassNotFoundException cnf) {
			useDynamicProxy=false;
		}

		return useDynamicProxy;
	}

	protected TunnelData() {
		// The lock is needed because currentRequestId is static and shared by every thread
		// creating requests.
		synchronized(TunnelData.class) { requestId=++currentRequestId; }
		isDynamicProxy=supportsDynamicProxyLocal();
		sessionId=defaultSessionId;
	}

	public TunnelData(long _objectId, String _className, String[] _interfaceNames,
			int _requestType, String methodName, Class[] argTypes, Object[] args, String serverUrl) {

		this();
		objectId=_objectId;
		className=_className;
		interfaceNames=_interfaceNames;
		requestType=_requestType;

		// Only invoke requests get a method signature, and only construct requests get primitive
		// flags.
		if(requestType==METHOD) {
			this.methodName=methodName;
			// setMethod overwrites the plain name assigned just above with the full signature
			// string that getMethod later compares against.
			setMethod(methodName,argTypes);
		}
		if (requestType==CONSTRUCTOR) {
			setConstructor(argTypes);
		}

		// Stub, reference and destruct factories pass null here, so data starts empty for them.
		setArguments(args);
		setServerUrl(serverUrl);
	}

	public static Marshalable createStubRequest(String[] interfaceNames, String serverUrl) {
		Marshalable data = new TunnelData(0, null, interfaceNames, STUB, null, null, null, serverUrl);
		return data;
	}

	public static Marshalable createConstructRequest(String className, String[] interfaceNames, Class[] argTypes,
		Object[] args, String serverUrl) {
		Marshalable data = new TunnelData(0, className, interfaceNames, CONSTRUCTOR, null,
			argTypes, args, serverUrl);
		return data;
	}

	public static Marshalable createInvokeRequest(long objectId, Method method, Object[] args,
		String serverUrl) {
		Marshalable data = new TunnelData(objectId, null, null, METHOD, method.getName(),
			method.getParameterTypes(), args, serverUrl);
		return data;
	}

	public static Marshalable createReferenceRequest(long objectId, String serverUrl) {
		Marshalable data = new TunnelData(objectId, null, null, REFERENCE, null, null, null, serverUrl);
		return data;
	}

	/**
	 * Unlike the other factories, a destruct request carries a null server url.
	 */
	public static Marshalable createDestructRequest(long objectId) {
		Marshalable data = new TunnelData(objectId, null, null, DESTRUCTOR,
			null, null, null, null);
		return data;
	}

	/**
	 * Example: types {int, String} give {true, false}; {String} alone gives null, as does a null
	 * array, so callers must treat null as "no primitives".
	 */
	public static boolean[] findPrimitives(Class[] argsTypes) {
		boolean[] isPrimitives=null;

		if(argsTypes!=null) {
			isPrimitives=new boolean[argsTypes.length];
			boolean foundPrimitive=false;
			for(int k=0; k<argsTypes.length; k++) {
				if(argsTypes[k].isPrimitive()) {
					foundPrimitive=true;
					isPrimitives[k]=true;
				} else {
					isPrimitives[k]=false;
				}
			}

			//no primitive argument found, so no flags are needed
			if(!foundPrimitive) {
				isPrimitives=null;
			}
		}

		return isPrimitives;
	}

	public void setRequestType(int type) {
		requestType=type;
	}

	public int getRequestType() {
		return requestType;
	}

	/**
	 * The cast holds only while data carries arguments; once setResult has stored a reply, data
	 * may be any object.
	 */
	public Object[] getArguments() {
		return (Object[]) data;
	}

	public void setArguments(Object[] os) {
		data=os;
	}

	public void setResult(Object obj) {
		data=obj;
	}

	public Object getResult() {
		return data;
	}

	public void setException(Throwable ex) {
		exception=ex;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean supportsDynamicProxy() {
		return isDynamicProxy;
	}

	public int getRequestId() {
		return requestId;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long id) {
		objectId=id;
	}

	public String[] getInterfaceNames() {
		return interfaceNames;
	}

	public void setInterfaceNames(String[] _interfaceNames) {
		interfaceNames=_interfaceNames;
	}

	public Class[] getInterfaces() {
		// This throws if interfaceNames is null, or if a name fails to load.
		Class[] cl=new Class[interfaceNames.length];

		try {
			for(int i=0;i<interfaceNames.length;i++) {
				cl[i]=Class.forName(interfaceNames[i]);
			}

			return cl;
		} catch (Exception e) {
			// Both a missing name and a failed load surface as NoClassDefFoundError with the
			// original message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected Class getObjectClass() {
		// Only construct and destruct requests resolve a class. An unknown class name gives null.
		if(getRequestType()!=CONSTRUCTOR
				&& getRequestType()!=DESTRUCTOR) {
			return null;
		}

		Class cl=null;

		try {
			cl=Class.forName(className);
		} catch (Exception e) {
		}

		return cl;
	}

	public Constructor getConstructor() {
		if(getRequestType()!=CONSTRUCTOR) {
			return null;
		}
		

		Class cl=getObjectClass();
		// Argument values and isPrimitives go to Wraper.getTypes to form the type list
		// Helper.findConstructor matches; getObjectClass may give null here for an unknown class
		// name.
		return Helper.findConstructor(cl,Wraper.getTypes(getArguments(),isPrimitives));
	}

	public void setConstructor(Class[] _argTypes) {
		isPrimitives=findPrimitives(_argTypes);
	}

	/**
	 * Transient because Method is not serializable; after transfer the field is null and getMethod
	 * looks the method up again.
	 */
	private transient Method method=null;

	public Method getMethod(Class cl) {
		if(getRequestType()!=METHOD) {
			return null;
		}

		if(method!=null) { //if already defined
			return method;
		}

		if(methodName==null) { //method not defined
			return null;
		}

		//fastest alternative is searching for a cached method.
		method=(Method) methodMap.get(cl.getName()+"."+methodName);
		if(method!=null) {
			return method;
		}

		//otherwise just find the method in the object
		Method[] methods=cl.getMethods();
		for(int i=0;i<methods.length;i++) {
			// Each public method's signature is built the same way as the stored one, so a match
			// requires equal name and parameter types.
			String methodName2=createMethodString(methods[i].getName(),methods[i].getParameterTypes());

			if(methodName.equals(methodName2)) {
				method=methods[i];
				// Only the first matching method is cached and returned.
				methodMap.put(cl.getName()+"."+methodName,method);
				return method;
			}
		}

		return null;
	}

	public void setMethod(String _methodName, Class[] argTypes) {
		methodName=createMethodString(_methodName,argTypes);
	}

	public long getSessionId() {
		return sessionId;
	}

	public String getServerUrl() {
		return serverUrlStr;
	}

	public void setServerUrl(String _serverUrl) {
		serverUrlStr=_serverUrl;
	}

	public String toString() {
		String s="id: "+getObjectId();
		if(className!=null) {
			s+=" class: "+className;
		}
		if(getInterfaceNames()!=null
				&& getInterfaceNames().length>0) {
			for(int i=0;i<getInterfaceNames().length;i++) {
				s+=" interface: "+getInterfaceNames()[i];
			}
		}
		if(methodName!=null) {
			s+=" method: "+methodName;
		}

		return s;
	}

	/**
	 * Object.clone is shallow, so the clone shares the argument array, interface names and result
	 * with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public static String createMethodString(String methodName, Class[] argTypes) {
		// For name "run" with null or empty types the result is "run()"; otherwise the names from
		// Helper.getClassName are joined with commas inside the parentheses.
		StringBuffer sb=new StringBuffer(methodName+"(");
		if((argTypes!=null)&&(argTypes.length>0)) {
			for (int i=0;i<argTypes.length;i++) {
				sb.append(Helper.getClassName(argTypes[i]));
				if(i<(argTypes.length-1)) {
					sb.append(",");
				}
			}
		}
		sb.append(")");
		return sb.toString();
	}
}
