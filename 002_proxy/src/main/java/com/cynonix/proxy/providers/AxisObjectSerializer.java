/*
 * Writes any serializable Java object into a SOAP element as Base64 text of its Java serialization
 * bytes, the form AxisObjectDeserializer reads back. The mechanism type it reports is the same
 * string both factories list.
 */
package com.cynonix.proxy.providers;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.server.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Axis parameter serializer.
 * <br> This class represents serialization engine.
 * The serialized string is filled in by invoking serialize method.
 */
public class AxisObjectSerializer implements Serializer {

	public AxisObjectSerializer() {
	}

	/**
	 * Opens the element named by the QName with the given attributes, writes the encoded bytes as
	 * its only content and closes it again.
	 */
	public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
		Log.debug("[AxisObjectSerializer]: serialize: qname: " + name.toString() + " object: " + value.getClass().getName());
		context.startElement(name, attributes);
		byte[] bytes = toBytes(value);
		context.writeString( Base64.encode(bytes) );
		context.endElement();
	}

	public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

    public Element writeSchema(Class javaType, Types types) throws Exception {
        // No schema element is produced for the serialized type.
        return null;
    }

	public byte[] toBytes(Object obj) throws IOException {
		// serialize to byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		// Flushing pushes the object stream's buffered bytes into baos; without it toByteArray may
		// miss the tail of the object.
		oos.flush();
		byte[] bytes = baos.toByteArray();
		Log.debug("[AxisObjectSerializer]: toBytes: qname: object: " + (obj != null ? obj.getClass().getName() : "null") + " length: " + bytes.length);
		return bytes;
	}
}
