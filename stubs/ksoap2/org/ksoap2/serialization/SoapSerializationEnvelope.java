/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope, which no registry here serves: writes
 * a SOAP 1.1 request from a SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	// Parameters in the method's namespace, as an ASMX service reads them.
	public boolean dotNet;
	// False writes each String parameter's xsd type.
	public boolean implicitTypes;

	private SoapObject bodyOut;

	/** Only VER11 is written. */
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = (SoapObject) soapObject;
	}

	/** The request document. */
	public String toXml()
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
			.append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">")
			.append("<v:Header /><v:Body>");
		String method = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
		xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
			.append(escape(bodyOut.namespace)).append("\">");
		for (PropertyInfo property : bodyOut.properties)
		{
			xml.append('<').append(property.name);
			if (!implicitTypes && property.type == String.class)
			{
				xml.append(" i:type=\"d:string\"");
			}
			xml.append('>').append(escape(property.value.toString())).append("</").append(property.name).append('>');
		}
		xml.append("</").append(method).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
