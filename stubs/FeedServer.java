/*
 * Stand-in for the podcasts' feed host (an outside server): a small HTTP file server for this
 * machine. It serves the folder stubs/feeds/ on 127.0.0.1. In a .xml file it replaces ${base}
 * with its own address (http://127.0.0.1:PORT), so the feeds' enclosure links follow the port.
 * A .wav that the folder does not hold is made on request: one second of a 440 Hz tone.
 *
 * Run from the repository root:  java stubs/FeedServer.java [PORT]
 * PORT defaults to 18080, the port the track arrays (res/values/playlist.xml) name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		final Path root = Paths.get("stubs", "feeds").toAbsolutePath().normalize();
		final String base = "http://127.0.0.1:" + port;
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(exchange, root, base));
		server.start();
		System.out.println("Serving " + root + " at " + base + "/");
	}

	private static void serve(HttpExchange exchange, Path root, String base) throws IOException {
		final String name = exchange.getRequestURI().getPath();
		final Path file = root.resolve(name.substring(1)).normalize();
		byte[] body = null;
		String type = "application/octet-stream";
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		}
		if (name.endsWith(".xml") && body != null) {
			body = new String(body, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml; charset=utf-8";
		}
		else if (name.endsWith(".wav")) {
			if (body == null) {
				body = tone(8000, 440);
			}
			type = "audio/wav";
		}
		System.out.println(exchange.getRequestMethod() + " " + name + (body == null ? " 404" : " 200"));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		final boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	/** One second of a sine tone as a WAV file: 8-bit mono PCM at the given sample rate. */
	private static byte[] tone(int rate, int hertz) {
		final ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(wav, 36 + rate, 4);
		wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(wav, 16, 4);
		writeLittleEndian(wav, 1, 2);
		writeLittleEndian(wav, 1, 2);
		writeLittleEndian(wav, rate, 4);
		writeLittleEndian(wav, rate, 4);
		writeLittleEndian(wav, 1, 2);
		writeLittleEndian(wav, 8, 2);
		wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeLittleEndian(wav, rate, 4);
		for (int i = 0; i < rate; i++) {
			wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / rate)));
		}
		return wav.toByteArray();
	}

	private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >>> (8 * i));
		}
	}
}
