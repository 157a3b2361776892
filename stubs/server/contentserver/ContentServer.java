// Stand-in for the app's remote content servers (primary, secondary and CDN) and its reporting
// server: serves the files of a local folder over HTTP on localhost and records report calls.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentServer {

	private final HttpServer server;
	private volatile File root;
	private final File reportLog;
	private final List<String> reported = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean reportingFails = false;

	private ContentServer(int port, File root, File reportLog) throws IOException {
		this.root = root;
		this.reportLog = reportLog;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts serving root on localhost:port; reportLog may be null. */
	public static ContentServer start(int port, File root, File reportLog) throws IOException {
		ContentServer cs = new ContentServer(port, root, reportLog);
		cs.server.start();
		return cs;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The query strings of all reports answered with 200, oldest first. */
	public List<String> reported() {
		synchronized (reported) {
			return new ArrayList<String>(reported);
		}
	}

	/** While true, reports are answered with 500 and not recorded. */
	public void setReportingFails(boolean fails) {
		reportingFails = fails;
	}

	public void setRoot(File root) {
		this.root = root;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/report") || path.equals("/report/")) {
				report(ex);
				return;
			}
			if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
				send(ex, 405, null, null);
				return;
			}
			File file = new File(root, URLDecoder.decode(path, StandardCharsets.UTF_8));
			if (!file.isFile()) {
				send(ex, 404, null, null);
				return;
			}
			send(ex, 200, Files.readAllBytes(file.toPath()), type(file.getName()));
		} finally {
			ex.close();
		}
	}

	private void report(HttpExchange ex) throws IOException {
		if (reportingFails) {
			send(ex, 500, null, null);
			return;
		}
		String query = ex.getRequestURI().getRawQuery();
		String line = query == null ? "" : query;
		reported.add(line);
		if (reportLog != null) {
			synchronized (this) {
				try (FileWriter w = new FileWriter(reportLog, StandardCharsets.UTF_8, true)) {
					w.write(line + "\n");
				}
			}
		}
		send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8), null);
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "xml": return "text/xml";
			case "html": return "text/html";
			case "png": return "image/png";
			case "mp4": return "video/mp4";
			case "pdf": return "application/pdf";
			case "zip": return "application/zip";
			default: return "application/octet-stream";
		}
	}

	/** Sends body (or a short status text) with an exact Content-Length, never chunked. */
	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		if (body == null) {
			body = (code + "\n").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		// A length of 0 would mean chunked; -1 sends "Content-Length: 0".
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Usage: ContentServer [port [rootFolder [reportLogFile]]]; defaults 8765, stubs/content. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File root = new File(args.length > 1 ? args[1] : "stubs/content");
		File log = args.length > 2 ? new File(args[2]) : null;
		ContentServer cs = start(port, root, log);
		System.out.println("Serving " + root.getAbsolutePath() + " on http://localhost:" + cs.port() + "/");
		Thread.currentThread().join();
	}
}
