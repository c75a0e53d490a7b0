/*
 * Rebuilds a Java object from an XML element whose text is Base64 of Java serialization bytes, the
 * form AxisObjectSerializer writes. Text is gathered in characters, then decoded and read back in
 * onEndElement, and the object becomes the deserializer's value.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.server.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerImpl;
import org.xml.sax.SAXException;

/**
 * Axis parameter deserializer.
 * <br> This class represents deserialization engine.
 * After invocation of onEndElement, the value is set to deserialized object.
 */
public class AxisObjectDeserializer extends DeserializerImpl {
	/**
	 * Created on the first characters call and appended to on every later one, since SAX may split
	 * one text node across several calls.
	 */
	StringBuffer buf = null;

	public AxisObjectDeserializer() {
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		if(buf == null)
			buf = new StringBuffer();
		buf.append(chars, start, length);
	}

	public void onEndElement(String namespace, String localName, DeserializationContext context) throws SAXException {
		Log.debug("[AxisObjectDeserializer]: onEndElement: {" + namespace + "}" + localName);
		// An element with no text leaves the value unset. Any Base64 or class-loading failure is
		// printed and rethrown as a SAXException.
		if(buf != null) {
			try {
				super.value = toObject(Base64.decode(buf.toString()));
			} catch(Exception e) {
				e.printStackTrace();
				throw new SAXException("Cannot deserialize. ", e);
			}
		}
		super.onEndElement(namespace, localName, context);
	}

	Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
		// deserialize from byte array
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bais);
		Object obj = ois.readObject();
		Log.debug("[AxisObjectDeserializer]: toObject: length: " + bytes.length + " object: " + (obj != null ? obj.getClass().getName() : "null"));
		return obj;
	}	
}
