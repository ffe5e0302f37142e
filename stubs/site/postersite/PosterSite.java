/*
 * Stand-in for the chain's poster site, which can't be had here: an HTTP server on the loopback
 * that the JVM reaches as its HTTP proxy (http.proxyHost / http.proxyPort), so the app keeps the
 * addresses it names. It answers from posters.txt and the page images in img/ beside it:
 * POST www.../sales/dmlist.aspx with the City cookie (%uXXXX per character) gives the city's
 * newest poster in a dm-list element; GET www.../sales/pages/pages.aspx?dm_id=ID gives the
 * poster's page list; GET imgs.../sales/img/NAME gives a page image. Not packed into the app.
 */
package postersite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosterSite {

	private static final Path HOME = Paths.get("stubs", "site");
	private static final String IMAGE_BASE = "http://imgs.carrefour.com.cn//sales/img/";

	private final HttpServer server;
	/* city name -> posters, newest first: {id, during date, page images} */
	private final Map<String, List<String[]>> posters = new LinkedHashMap<>();

	private PosterSite() throws IOException {
		for (String line : Files.readAllLines(HOME.resolve("posters.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (!line.startsWith("#") && f.length == 4) {
				posters.computeIfAbsent(f[0], k -> new ArrayList<>()).add(new String[] { f[1], f[2], f[3] });
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the site and points the JVM's HTTP proxy setting at it. */
	public static PosterSite start() throws IOException {
		PosterSite site = new PosterSite();
		System.setProperty("http.proxyHost", site.server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(site.server.getAddress().getPort()));
		return site;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = uri.getPath();
		if (host.equals("www.carrefour.com.cn") && path.equals("/sales/dmlist.aspx")) {
			reply(exchange, 200, "text/html; charset=utf-8", dmList(cityOf(exchange)));
		} else if (host.equals("www.carrefour.com.cn") && path.equals("/sales/pages/pages.aspx")) {
			String[] poster = posterById(String.valueOf(uri.getQuery()).replaceFirst("^dm_id=", ""));
			reply(exchange, poster == null ? 404 : 200, "text/xml; charset=utf-8",
					poster == null ? new byte[0] : pages(poster));
		} else if (host.equals("imgs.carrefour.com.cn") && path.startsWith("/sales/img/")) {
			Path file = HOME.resolve("img").resolve(Paths.get(path).getFileName());
			boolean found = Files.isRegularFile(file);
			reply(exchange, found ? 200 : 404, "image/jpeg", found ? Files.readAllBytes(file) : new byte[0]);
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/** The City cookie's name: each character written as %u and its code in hex. */
	private static String cityOf(HttpExchange exchange) {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		Matcher value = Pattern.compile("City=([^;]*)").matcher(cookie);
		StringBuilder name = new StringBuilder();
		if (value.find()) {
			Matcher code = Pattern.compile("%u([0-9a-fA-F]+)").matcher(value.group(1));
			while (code.find()) {
				name.append((char) Integer.parseInt(code.group(1), 16));
			}
		}
		return name.toString();
	}

	private byte[] dmList(String city) {
		StringBuilder html = new StringBuilder("<html><body><div class=\"dm-list\">");
		List<String[]> list = posters.get(city);
		if (list != null) {
			String[] newest = list.get(0);
			html.append(newest[1]).append("<a href=\"/sales/dm/").append(newest[0])
					.append(".htm\"><img src=\"").append(IMAGE_BASE).append(newest[2].split(" ")[0])
					.append("\"></a>");
		}
		return html.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private String[] posterById(String id) {
		for (List<String[]> list : posters.values()) {
			for (String[] poster : list) {
				if (poster[0].equals(id)) {
					return poster;
				}
			}
		}
		return null;
	}

	private static byte[] pages(String[] poster) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<pages>\n");
		for (String image : poster[2].split(" ")) {
			xml.append("<page src2=\"").append(IMAGE_BASE).append(image).append("\"/>\n");
		}
		return xml.append("</pages>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
