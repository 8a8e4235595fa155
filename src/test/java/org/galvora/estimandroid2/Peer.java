/*
 * Plays the far end of a line-based connection. A daemon thread reads UTF-8 lines from in, records
 * each in lines and sends back whatever reply returns. The test thread can also send at any time.
 */
package org.galvora.estimandroid2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** The far end of one of the app's line connections, played by a test: it keeps the lines it gets and answers each with reply. */
class Peer {
	/**
	 * A synchronized list, because the reader thread adds to it while the test thread calls
	 * contains inside waitFor.
	 */
	final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	private final OutputStream out;

	Peer(InputStream in, OutputStream out, Function<String, String> reply) {
		this.out = out;
		Thread t = new Thread(() -> {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null;) {
					lines.add(line);
					// A null reply function, or a null answer, sends nothing back.
					String answer = reply == null ? null : reply.apply(line);
					if (answer != null)
						send(answer);
				}
			} catch (IOException e) {
				// the connection has ended
			}
		});
		// Daemon, so a reader still blocked in readLine does not keep the JVM running after the
		// tests.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Synchronized, so a reply from the reader thread and a send from the test never interleave
	 * their bytes. Each line ends in CR LF.
	 */
	synchronized void send(String line) {
		try {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
