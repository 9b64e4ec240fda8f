package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the update service at game-updates.example, which can't be had here: HTTPS on
 * 127.0.0.1:443 with the key of javax.net.ssl.keyStore (a hosts file points the name here). It
 * publishes one release file: the feed answers its metadata (503 while none is published), and the
 * download path serves the file as it is now, whole with 200 or, for "Range: bytes=N-", from byte N
 * with 206.
 */
public final class FeedServer implements AutoCloseable {
	private final HttpsServer server;
	/** The published release; a test may change a field to publish other metadata. */
	public volatile File apk; public volatile long versionCode, bytes; public volatile String versionName, sha256, url;
	/** Status of the last download answered, 0 before any. */
	public volatile int lastStatus;

	public FeedServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/android-apk-updates/latest.php", this::feed);
		server.createContext("/downloads/", this::download);
		server.start();
	}

	public void publish(File file, long versionCode, String versionName) throws Exception {
		this.versionCode = versionCode; this.versionName = versionName; bytes = file.length();
		sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
		url = "https://game-updates.example/downloads/SyvoVia-Android-" + versionName + ".apk"; apk = file;
	}

	private void feed(HttpExchange x) throws IOException {
		if (apk == null) { send(x, 503, new byte[0]); return; }
		try { send(x, 200, new JSONObject().put("schema", 1).put("versionCode", versionCode).put("versionName", versionName).put("bytes", bytes).put("sha256", sha256).put("url", url).toString().getBytes("UTF-8")); }
		catch (org.json.JSONException e) { throw new IOException(e); }
	}

	private void download(HttpExchange x) throws IOException {
		File file = apk;
		if (file == null || !x.getRequestURI().getPath().equals(URI.create(url).getPath())) { send(x, 404, new byte[0]); return; }
		byte[] data = Files.readAllBytes(file.toPath()); String range = x.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < data.length) { x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length); data = Arrays.copyOfRange(data, from, data.length); lastStatus = 206; }
		else lastStatus = 200;
		send(x, lastStatus, data);
	}

	private static void send(HttpExchange x, int status, byte[] body) throws IOException {
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) { out.write(body); }
	}

	@Override public void close() { server.stop(0); }
}
