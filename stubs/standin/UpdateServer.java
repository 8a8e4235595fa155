// Stand-in for the app's update server, which can't be had here: a small HTTPS server. The app's
// request (POST /appinfo/ with platform and appcode) is answered with the JSON main._jobdone reads,
// {"status":"ok","appinfo":{"latestbuild","latestversion","notes","url"}}, from the release data it
// is given, or {"status":"error"} when it has no release for that app; GET /download/<file> serves
// the package. It is reached as an HTTPS proxy (CONNECT), so that the name and port the app uses stay.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateServer implements java.io.Closeable {
	private final ServerSocket server;
	private final SSLContext ssl;
	private final Map<String, String> infos = new HashMap<String, String>();
	private final Map<String, byte[]> packages = new HashMap<String, byte[]>();

	public UpdateServer(int port, String keystore, String password) throws Exception {
		ssl = StimBroker.tls(keystore, password);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						serve(s);
					} catch (Exception e) {
						// one bad request ends that connection only
					}
				}
			}
		}, "update server");
		t.setDaemon(true);
		t.start();
	}

	/** The latest release of an app, offered as https://<host>/download/<file>. */
	public synchronized void release(String appcode, String host, int build, String version, String notes, String file, byte[] pkg) {
		infos.put(appcode, "{\"status\":\"ok\",\"appinfo\":{\"latestbuild\":" + build + ",\"latestversion\":\"" + version + "\",\"notes\":\""
				+ notes.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\",\"url\":\"https://" + host + "/download/" + file + "\"}}");
		packages.put(file, pkg);
	}

	public void close() throws IOException {
		server.close();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				b.write(c);
		return b.toString("UTF-8");
	}

	/** Reads a request's head; returns its request line and its Content-Length. */
	private static String[] head(InputStream in) throws IOException {
		String request = line(in), length = "0";
		for (String h = line(in); !h.isEmpty(); h = line(in))
			if (h.toLowerCase().startsWith("content-length:"))
				length = h.substring(15).trim();
		return new String[] {request, length};
	}

	private void serve(Socket s) throws IOException {
		String[] connect = head(s.getInputStream());
		if (!connect[0].startsWith("CONNECT "))
			return;
		s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		String host = connect[0].split(" ")[1].split(":")[0];
		try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, s.getPort(), false)) {
			tls.setUseClientMode(false);
			InputStream in = tls.getInputStream();
			String[] request = head(in);
			byte[] body = new byte[Integer.parseInt(request[1])];
			for (int n = 0; n < body.length;)
				n += in.read(body, n, body.length - n);
			String[] parts = request[0].split(" ");
			byte[] answer;
			String type = "application/json";
			synchronized (this) {
				if (parts[0].equals("POST") && parts[1].equals("/appinfo/")) {
					Map<String, String> form = new HashMap<String, String>();
					for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
						form.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
					String info = "android".equals(form.get("platform")) ? infos.get(form.get("appcode")) : null;
					answer = (info != null ? info : "{\"status\":\"error\",\"message\":\"no release for this app\"}").getBytes(StandardCharsets.UTF_8);
				} else if (parts[0].equals("GET") && parts[1].startsWith("/download/") && packages.containsKey(parts[1].substring(10))) {
					answer = packages.get(parts[1].substring(10));
					type = "application/vnd.android.package-archive";
				} else {
					respond(tls.getOutputStream(), "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			respond(tls.getOutputStream(), "200 OK", type, answer);
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
