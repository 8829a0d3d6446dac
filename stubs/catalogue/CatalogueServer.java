/*
 * Stand-in for the catalogue feed's server, which can't be reached here. It serves a catalogue file
 * (catalogue.xml beside this file) and the images in images/ over HTTP on the loopback address.
 * "${base}" in the catalogue stands for this server's address. A client that asks with the
 * catalogue's version or a newer one gets the catalogue without its items.
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogueServer {

	public static final File DIRECTORY = new File("stubs/catalogue");

	private static final Pattern VERSION = Pattern.compile("<version>(\\d+)</version>");
	private static final Pattern ITEMS = Pattern
			.compile("(?s)\\s*(<(category|promo|app)\\b.*?</\\2>|<deleted\\b[^>]*/>)");
	private static final Pattern ASKED = Pattern.compile("(^|&)version=(\\d+)");

	private volatile File mCatalogue;
	private HttpServer mServer;
	private int mPort = 0;

	public CatalogueServer(File catalogue) throws IOException {
		mCatalogue = catalogue;
		start();
	}

	/**
	 * Starts serving, again on the same port after a stop.
	 */
	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		mServer.createContext("/feed", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				feed(exchange);
			}
		});
		mServer.createContext("/images/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				image(exchange);
			}
		});
		mServer.start();
		mPort = mServer.getAddress().getPort();
	}

	public String getBase() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mPort;
	}

	public String getFeedUri() {
		return getBase() + "/feed";
	}

	public void setCatalogue(File catalogue) {
		mCatalogue = catalogue;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void feed(HttpExchange exchange) throws IOException {
		String xml = new String(Files.readAllBytes(mCatalogue.toPath()), StandardCharsets.UTF_8)
				.replace("${base}", getBase());
		Matcher version = VERSION.matcher(xml);
		Matcher asked = ASKED.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
		if (version.find() && asked.find()
				&& Integer.parseInt(asked.group(2)) >= Integer.parseInt(version.group(1)))
			xml = ITEMS.matcher(xml).replaceAll("");
		send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(new File(DIRECTORY, "images"), new File(path).getName());
		if (file.isFile())
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		else
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
