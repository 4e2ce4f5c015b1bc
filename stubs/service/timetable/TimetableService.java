/*
 * Stand-in for the timetable web service (WebService.asmx) that the app calls, which can't be had
 * here. It answers MetroDeLimaEstaciones and MetroDeLimaEstacionesHorarios in SOAP 1.1, computed
 * from the line's data below and the clock in the line's city; the data is this stand-in's own.
 *
 * Alone: java stubs/service/timetable/TimetableService.java PORT
 * The app reaches it through the JVM's HTTP proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=PORT.
 */
package timetable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TimetableService implements HttpHandler
{
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE = "http://timetable.example/webservice/";
	private static final ZoneId LIMA = ZoneId.of("America/Lima");

	// The stations from Villa El Salvador (id 1) to Grau, and their running minutes from Villa El Salvador.
	private static final String[] STATIONS = { "Villa El Salvador", "Parque Industrial", "Pumacahua",
			"Villa María", "María Auxiliadora", "San Juan", "Atocongo", "Jorge Chávez", "Ayacucho", "Cabitos",
			"Angamos", "San Borja Sur", "La Cultura", "Arriola", "Gamarra", "Grau" };
	private static final int[] MINUTES = { 0, 2, 4, 6, 8, 10, 12, 15, 17, 19, 21, 23, 25, 27, 29, 32 };

	// First and last departure (minute of the day) and headway in minutes: direction 0 leaves
	// Villa El Salvador, direction 1 leaves Grau.
	private static final int[][] DEPARTURES = { { 6 * 60, 22 * 60, 6 }, { 6 * 60 + 10, 22 * 60 + 30, 10 } };

	private final Clock clock;

	public TimetableService(Clock clock)
	{
		this.clock = clock;
	}

	public static HttpServer start(int port, Clock clock) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new TimetableService(clock));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), Clock.systemUTC());
		System.out.println("Timetable service on 127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Node call = request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
			while (!(call instanceof Element))
			{
				call = call.getNextSibling();
			}
			Map<String, String> params = new HashMap<String, String>();
			for (Node param = call.getFirstChild(); param != null; param = param.getNextSibling())
			{
				if (param instanceof Element)
				{
					params.put(param.getLocalName(), param.getTextContent());
				}
			}
			String method = call.getLocalName();
			String rows;
			if (method.equals("MetroDeLimaEstaciones"))
			{
				rows = estaciones(direction(params.get("Direccion")));
			}
			else if (method.equals("MetroDeLimaEstacionesHorarios"))
			{
				rows = horarios(direction(params.get("Direccion")), params.get("Estacion"));
			}
			else
			{
				throw new IllegalArgumentException("Unknown method: " + method);
			}
			body = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result><NewDataSet>" + rows
					+ "</NewDataSet></" + method + "Result></" + method + "Response>";
		}
		catch (Exception e)
		{
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, response.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(response);
		}
	}

	/** 0 or 1, or -1 for any other value. */
	private static int direction(String direccion)
	{
		return "0".equals(direccion) ? 0 : "1".equals(direccion) ? 1 : -1;
	}

	/** Each station with the next time a train passes it, and 1 in DIA when that is tomorrow's first train. */
	private String estaciones(int direction)
	{
		StringBuilder rows = new StringBuilder();
		if (direction < 0)
		{
			return "";
		}
		LocalTime time = LocalTime.now(clock.withZone(LIMA));
		int now = time.getHour() * 60 + time.getMinute();
		for (int station = 0; station < STATIONS.length; station++)
		{
			List<Integer> passes = passes(direction, station);
			int next = passes.get(0);
			int dia = 1;
			for (int pass : passes)
			{
				if (pass >= now)
				{
					next = pass;
					dia = 0;
					break;
				}
			}
			rows.append("<Table1><IDESTACION>").append(station + 1).append("</IDESTACION><NOMBRE>")
					.append(escape(STATIONS[station])).append("</NOMBRE><HORAPROX>").append(hhmm(next))
					.append("</HORAPROX><DIA>").append(dia).append("</DIA></Table1>");
		}
		return rows.toString();
	}

	/** Every time that a train passes the station over the service day, in time order. */
	private static String horarios(int direction, String estacion)
	{
		StringBuilder rows = new StringBuilder();
		int station;
		try
		{
			station = Integer.parseInt(estacion.trim()) - 1;
		}
		catch (NumberFormatException e)
		{
			return "";
		}
		if (direction < 0 || station < 0 || station >= STATIONS.length)
		{
			return "";
		}
		for (int pass : passes(direction, station))
		{
			rows.append("<Table1><IDESTACION>").append(station + 1).append("</IDESTACION><HORA>")
					.append(hhmm(pass).substring(0, 2)).append("</HORA><HORARIO>").append(hhmm(pass))
					.append("</HORARIO></Table1>");
		}
		return rows.toString();
	}

	private static List<Integer> passes(int direction, int station)
	{
		int offset = direction == 0 ? MINUTES[station] : MINUTES[MINUTES.length - 1] - MINUTES[station];
		int[] departures = DEPARTURES[direction];
		List<Integer> passes = new ArrayList<Integer>();
		for (int departure = departures[0]; departure <= departures[1]; departure += departures[2])
		{
			passes.add(departure + offset);
		}
		return passes;
	}

	private static String hhmm(int minuteOfDay)
	{
		return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
