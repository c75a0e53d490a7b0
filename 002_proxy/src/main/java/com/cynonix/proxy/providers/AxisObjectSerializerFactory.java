package com.cynonix.proxy.providers;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Serializer;

import org.apache.axis.encoding.SerializerFactory;

/**
 * Axis serializer factory.
 * <br> This class represents factory for serialization mechanisms. Each mechanism is registered in typemapping of appropriate call engine.
 */
public class AxisObjectSerializerFactory implements SerializerFactory {
	/**
	 * Created lazily and holds the single mechanism string, which must equal
	 * AxisObjectSerializer.getMechanismType().
	 */
	protected Vector mechanisms;

	public Serializer getSerializerAs( String mechanismType ) {
		// mechanismType is ignored, and a new serializer is returned on each call.
		return new AxisObjectSerializer();
	}

	public Iterator getSupportedMechanismTypes() {
		if( mechanisms == null ){
			mechanisms = new Vector();
			mechanisms.addElement( "Axis SAX Mechanism" );
		}
		return mechanisms.iterator();
	}
}
