// Stand-in for the StimBroker relay server, which can't be had here: a small TLS server speaking the
// protocol the app uses. Users sign in with ";register=<id>;<pin>;v2;<profile>" (the first sign-in
// of an id sets its PIN), list each other with ";users", ask for a link with ";connect=<user>",
// answer with ";accept=" or ";reject=", chat with ";chat=<user>;<text>" and leave with ";quit".
// Once two users are linked, every other line is relayed between them. A sign-in with the right PIN
// of an id that is online takes the id over: its earlier session is closed as if it had quit.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StimBroker implements java.io.Closeable {
	private final ServerSocket server;
	private final Map<String, String> pins = new HashMap<String, String>();
	private final Map<String, User> online = new LinkedHashMap<String, User>();

	private class User {
		final Socket socket;
		String nick = "", profile = "";
		User linked;
		final ArrayList<String> asking = new ArrayList<String>();

		User(Socket socket) {
			this.socket = socket;
		}

		void send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				synchronized (out) {
					out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				// the user is gone; its reader will sign it out
			}
		}
	}

	/** A TLS context serving the key in a PKCS12 keystore. */
	static SSLContext tls(String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/** Listens on this machine's loopback address, with the key in a PKCS12 keystore. */
	public StimBroker(int port, String keystore, String password) throws Exception {
		server = tls(keystore, password).getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true)
						serve(new User(server.accept()));
				} catch (IOException e) {
					// closed
				}
			}
		}, "broker");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (User u : online.values())
				u.socket.close();
		}
	}

	/** Sends a system message to everyone signed in. */
	public synchronized void broadcast(String text) {
		for (User u : online.values())
			u.send(";broadcast:" + text);
	}

	private void serve(final User u) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				u.send(";info");
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(u.socket.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = r.readLine()) != null && !line.startsWith(";quit");)
						handle(u, line);
				} catch (IOException e) {
					// the user has gone
				}
				signOut(u);
			}
		}, "broker user");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void signOut(User u) {
		if (online.get(u.nick) == u)
			online.remove(u.nick);
		if (u.linked != null) {
			u.linked.send(";disconnected");
			u.linked.linked = null;
			u.linked = null;
		}
		try {
			u.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private synchronized void handle(User u, String line) {
		String arg = line.indexOf('=') < 0 ? "" : line.substring(line.indexOf('=') + 1);
		if (line.startsWith(";register=")) {
			String[] p = arg.split(";", 4);
			String known = pins.get(p[0]);
			if (p[0].isEmpty() || p.length < 2)
				u.send(";failed:reason=No StimBroker id given");
			else if (known != null && !known.equals(p[1]))
				u.send(";failed:reason=Wrong PIN");
			else {
				if (online.containsKey(p[0]))
					signOut(online.get(p[0]));
				pins.put(p[0], p[1]);
				u.nick = p[0];
				u.profile = p.length > 3 ? p[3] : "";
				online.put(u.nick, u);
				u.send(";registered:" + u.nick + ";nick=" + u.nick);
			}
		} else if (u.nick.isEmpty()) {
			u.send(";error:sign in first");
		} else if (line.startsWith(";users")) {
			for (User o : online.values())
				u.send(";user:" + o.nick + ";" + o.profile);
			u.send(";total:" + online.size());
		} else if (line.startsWith(";connect=")) {
			User o = online.get(arg);
			if (o == null || o == u)
				u.send(";unavailable:" + arg);
			else if (o.linked != null)
				u.send(";busy:" + arg);
			else {
				o.asking.add(u.nick);
				o.send(";connect=" + u.nick + ";" + u.profile);
			}
		} else if (line.startsWith(";accept=") || line.startsWith(";reject=")) {
			User o = online.get(arg);
			if (o != null && u.asking.remove(arg)) {
				if (line.startsWith(";reject=") || o.linked != null || u.linked != null) {
					o.send(";denied");
				} else {
					u.linked = o;
					o.linked = u;
					o.send(";connected");
					u.send(";connected");
				}
			}
		} else if (line.startsWith(";chat=")) {
			String[] p = arg.split(";", 2);
			User o = online.get(p[0]);
			if (o != null && p.length == 2)
				o.send(";chat=" + u.nick + ";" + p[1]);
		} else if (u.linked != null) {
			u.linked.send(line);
		} else {
			u.send(";error:not linked to a user");
		}
	}
}
