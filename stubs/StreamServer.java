/*
 * Stand-in for the two servers the app's remote tracks come from, which are not on this machine:
 * the web server that holds the audio files (played and downloaded by the cache) and a
 * Shoutcast-style internet radio server (a live stream and its status page /7.html, read by the
 * track info dialog).
 *
 *   GET /<file>  a file of the folder, Content-Type by extension, Content-Length; 404 if missing
 *   GET /stream  the folder's audio files in a loop, as audio/mpeg, until the listener disconnects
 *   GET /7.html  <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG</body></html>
 *                STATUS is 1 (on air) while the folder holds audio for /stream, else 0
 *
 * Start: java stubs/StreamServer.java --port 8765 --dir stubs/media [--max 32] [--bitrate 64]
 * Tests use it in-process: new StreamServer(port, dir, max, bitrate).start() ... stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
	private final int requestedPort;
	private final File dir;
	private final int maxListeners;
	private final int bitrate; // kbit/s, also the pace of /stream
	private HttpServer server;
	private ExecutorService executor;

	// Radio state reported by /7.html
	private int currentListeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<>();
	private String currentSong = "";

	public StreamServer(int port, File dir, int maxListeners, int bitrate) {
		this.requestedPort = port;
		this.dir = dir;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		// Every /stream listener holds a thread for as long as it stays connected.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else {
				// Only files directly inside the folder are served.
				File file = new File(dir, new File(path).getName());
				if (file.isFile()) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized String status() {
		File[] audio = audioFiles();
		return "<html><body>" + currentListeners + "," + (audio != null && audio.length > 0 ? 1 : 0) + "," + peakListeners + ","
				+ maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + currentSong + "</body></html>";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(String name) {
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private File[] audioFiles() {
		return dir.listFiles((d, name) -> name.endsWith(".wav") || name.endsWith(".mp3"));
	}

	private void stream(HttpExchange exchange) throws IOException {
		File[] files = audioFiles();
		if (files == null || files.length == 0) {
			send(exchange, 404, "text/plain", "No audio".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Arrays.sort(files);
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0); // chunked, no end
			OutputStream out = exchange.getResponseBody();
			int chunk = 4096;
			long pauseMs = chunk * 8L / bitrate; // bits / (kbit/s) = ms
			// Loops until a write fails because the listener has gone (or the server stops).
			for (int i = 0; ; i = (i + 1) % files.length) {
				byte[] bytes = Files.readAllBytes(files[i].toPath());
				synchronized (this) {
					currentSong = files[i].getName();
				}
				for (int off = 0; off < bytes.length; off += chunk) {
					out.write(bytes, off, Math.min(chunk, bytes.length - off));
					out.flush();
					Thread.sleep(pauseMs);
				}
			}
		} catch (IOException | InterruptedException e) {
			// listener disconnected
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8765;
		File dir = new File("stubs/media");
		int max = 32;
		int bitrate = 64;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--dir": dir = new File(args[i + 1]); break;
				case "--max": max = Integer.parseInt(args[i + 1]); break;
				case "--bitrate": bitrate = Integer.parseInt(args[i + 1]); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		StreamServer streamServer = new StreamServer(port, dir, max, bitrate);
		streamServer.start();
		System.out.println("StreamServer on http://127.0.0.1:" + streamServer.port() + "/ serving " + dir.getAbsolutePath());
	}
}
