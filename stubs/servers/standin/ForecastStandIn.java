/*
 * Stand-in for the weather forecast server (forecast.example; stubs/hosts points it at 127.0.0.3)
 * that weather/ForecaData asks for a city's forecast.
 *
 * Serves HTTP on 127.0.0.3:80 the three plain-text feeds ForecaData reads, for the city ids of the
 * app's database (the city_id column of src/main/sql/database.sql, read at start), with dates from
 * today on and the values of stubs/servers/standin/forecast.txt (read at start):
 * - /getweather2.php?city=ID: a forecast line (date*low*high*****code*precip per day), then the
 *   uvi (date*uv) and sun (date*rise*set) lines;
 * - /ExtraWeather/Getsession.php?city=ID: today's four parts (date*part*temp***code*precip);
 * - /ExtraWeather/Getcurrent.php?city=ID: now (date time*temp*****humidity*visibility*feels like).
 * Records are split by '#', fields by '*'; each last field of a line ends with '@' where the app
 * strips it. An id not in the database gets an empty answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastStandIn {
	public static final String HOST = "127.0.0.3";
	public static final int PORT = 80;
	static final String DATABASE = "src/main/sql/database.sql";
	static final String VALUES = "stubs/servers/standin/forecast.txt";

	private final Set<String> ids = new HashSet<String>();
	private final List<String[]> days = new ArrayList<String[]>();
	private final List<String[]> parts = new ArrayList<String[]>();
	private String[] now;
	private HttpServer server;
	/** Feeds (paths, e.g. "/ExtraWeather/Getsession.php") that answer empty, as for an unknown city. */
	public final Set<String> empty = Collections.synchronizedSet(new HashSet<String>());

	/** Reads the city ids and the values, then listens on 127.0.0.3:80; does nothing when running. */
	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		load();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		s.createContext("/getweather2.php", new Feed() {
			String answer(Calendar day) {
				return forecast(day);
			}
		});
		s.createContext("/ExtraWeather/Getsession.php", new Feed() {
			String answer(Calendar day) {
				return session(day);
			}
		});
		s.createContext("/ExtraWeather/Getcurrent.php", new Feed() {
			String answer(Calendar day) {
				return current(day);
			}
		});
		s.start();
		server = s;
	}

	/** Closes the listener, which frees the port. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void load() throws IOException {
		ids.clear();
		days.clear();
		parts.clear();
		Pattern city = Pattern.compile("INSERT INTO City VALUES \\(\\d+, '([^']*)'");
		for (String line : lines(DATABASE)) {
			Matcher m = city.matcher(line);
			if (m.find()) {
				String id = m.group(1);
				// the app asks for an id that begins "500" with that prefix turned into "1"
				ids.add(id.startsWith("500") ? "1" + id.substring(3) : id);
			}
		}
		for (String line : lines(VALUES)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("day")) {
				days.add(f);
			} else if (f[0].equals("part")) {
				parts.add(f);
			} else if (f[0].equals("now")) {
				now = f;
			}
		}
	}

	private static List<String> lines(String file) throws IOException {
		List<String> list = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					list.add(line);
				}
			}
		} finally {
			r.close();
		}
		return list;
	}

	private static String date(Calendar today, int plus) {
		Calendar c = (Calendar) today.clone();
		c.add(Calendar.DAY_OF_MONTH, plus);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	// day fields: 1 low, 2 high, 3 code, 4 precipitation, 5 uv, 6 sunrise, 7 sunset
	private String forecast(Calendar today) {
		StringBuilder forecast = new StringBuilder("forecast");
		StringBuilder uvi = new StringBuilder("uvi");
		StringBuilder sun = new StringBuilder("sun");
		for (int i = 0; i < days.size(); i++) {
			String[] d = days.get(i);
			String date = date(today, i);
			forecast.append('#').append(date).append('*').append(d[1]).append('*').append(d[2])
					.append("******").append(d[3]).append('*').append(d[4]);
			uvi.append('#').append(date).append('*').append(d[5]);
			sun.append('#').append(date).append('*').append(d[6]).append('*').append(d[7]);
		}
		return forecast + "\n" + uvi + "@\n" + sun + "@\n";
	}

	// part fields: 1 part of the day, 2 temperature, 3 code, 4 precipitation
	private String session(Calendar today) {
		StringBuilder s = new StringBuilder("session");
		for (String[] p : parts) {
			s.append('#').append(date(today, 0)).append('*').append(p[1]).append('*').append(p[2])
					.append("***").append(p[3]).append('*').append(p[4]);
		}
		return s + "\n";
	}

	// now fields: 1 temperature, 2 humidity, 3 visibility, 4 feels like
	private String current(Calendar today) {
		String time = new SimpleDateFormat("HH:00", Locale.US).format(today.getTime());
		return "current#" + date(today, 0) + " " + time + "*" + now[1] + "*****" + now[2] + "*" + now[3]
				+ "*" + now[4] + "@\n";
	}

	/** One feed: the answer for the city of the query, empty for an unknown one. */
	private abstract class Feed implements HttpHandler {
		abstract String answer(Calendar today);

		public void handle(HttpExchange ex) throws IOException {
			String query = ex.getRequestURI().getRawQuery();
			String id = null;
			for (String kv : (query == null ? "" : query).split("&")) {
				if (kv.startsWith("city=")) {
					id = kv.substring(5);
				}
			}
			String body = ids.contains(id) && !empty.contains(ex.getRequestURI().getPath()) ? answer(Calendar.getInstance()) : "";
			byte[] bytes = body.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
