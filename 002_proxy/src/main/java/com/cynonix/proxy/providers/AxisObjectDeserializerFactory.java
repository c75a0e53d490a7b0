package com.cynonix.proxy.providers;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

/**
 * Axis deserializer factory.
 * <br> This class represents factory for de-serialization mechanisms. Each mechanism is registered in typemapping of appropriate call engine.
 */
public class AxisObjectDeserializerFactory implements DeserializerFactory {
	/**
	 * Filled on first use with the mechanism string. That string must equal
	 * AxisObjectSerializer.getMechanismType().
	 */
	private Vector mechanisms;

	public Deserializer getDeserializerAs( String mechanismType ) {
		// mechanismType is ignored. Each call returns a new instance because the deserializer
		// keeps a text buffer per element.
		return new AxisObjectDeserializer();
	}

	public Iterator getSupportedMechanismTypes() {
		if( mechanisms == null ){
			mechanisms = new Vector();
			mechanisms.addElement( "Axis SAX Mechanism" );
		}
		return mechanisms.iterator();
	}
}
