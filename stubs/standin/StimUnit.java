// Stand-in for the two-channel stim unit, which can't be had here. It keeps its own levels, mode
// and power and answers each command line (ended by CR) with one status line, as the app's
// estim.parseResponse reads it: battery:A:B:C:D:mode:power:...:firmware, levels on the wire being
// twice the percentage; 9 fields for older firmware, 13 for newer. Commands: "" or S (status),
// A<n> B<n> C<n> D<n> (percent), A+ A- B+ B- (newer firmware), M<n> (mode), L H (power),
// Y (dynamic power, newer firmware), K (A and B to zero).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StimUnit {
	public final boolean modern;
	public int battery = 700, a, b, c = 50, d = 50, mode;
	public char power = 'L';
	/** Every command received, in order. */
	public final List<String> received = new ArrayList<String>();

	public StimUnit(boolean modern) {
		this.modern = modern;
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(100, v));
	}

	/** Applies one command and returns the status line the unit answers with. */
	public synchronized String answer(String command) {
		received.add(command);
		String arg = command.length() > 1 ? command.substring(1) : "";
		char op = command.isEmpty() ? 'S' : command.charAt(0);
		try {
			switch (op) {
				case 'A':
					a = clamp(arg.equals("+") ? a + 1 : arg.equals("-") ? a - 1 : Integer.parseInt(arg));
					break;
				case 'B':
					b = clamp(arg.equals("+") ? b + 1 : arg.equals("-") ? b - 1 : Integer.parseInt(arg));
					break;
				case 'C':
					c = clamp(Integer.parseInt(arg));
					break;
				case 'D':
					d = clamp(Integer.parseInt(arg));
					break;
				case 'M':
					int m = Integer.parseInt(arg);
					if (m >= 0 && m < (modern ? 17 : 14))
						mode = m;
					break;
				case 'L':
				case 'H':
					power = op;
					break;
				case 'Y':
					if (modern)
						power = 'D';
					break;
				case 'K':
					a = 0;
					b = 0;
					break;
				default:
					break;
			}
		} catch (NumberFormatException e) {
			// a malformed level changes nothing
		}
		return status();
	}

	public synchronized String status() {
		String common = battery + ":" + a * 2 + ":" + b * 2 + ":" + c * 2 + ":" + d * 2 + ":" + mode + ":" + power + ":0:";
		return modern ? common + "0:0:0:0:2.106" : common + "2.105";
	}

	/** Answers the app on a thread of its own until its stream ends. */
	public void serve(final InputStream fromApp, final OutputStream toApp) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				try {
					for (int ch = fromApp.read(); ch >= 0; ch = fromApp.read()) {
						if (ch == 13) {
							toApp.write((answer(line.toString("UTF-8").trim()) + "\r\n").getBytes("UTF-8"));
							toApp.flush();
							line.reset();
						} else if (ch != 10) {
							line.write(ch);
						}
					}
				} catch (IOException e) {
					// the connection has ended
				}
			}
		}, "stim unit");
		t.setDaemon(true);
		t.start();
	}
}
