/*
 * Stand-in for ksoap2-android's HttpTransportSE, which no registry here serves: POSTs a SOAP 1.1
 * request over java.net and keeps the answer's text in responseDump when debug is on.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE
{
	private final String url;

	public boolean debug;
	public String responseDump;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/** Throws on a failed connection and on an HTTP error status, a SOAP fault among them. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException
	{
		byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(request);
			}
			int status = connection.getResponseCode();
			if (status >= 400)
			{
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				in.transferTo(response);
			}
			if (debug)
			{
				responseDump = response.toString(StandardCharsets.UTF_8);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
