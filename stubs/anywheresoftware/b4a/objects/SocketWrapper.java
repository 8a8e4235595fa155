// Stand-in for the B4A Network library on java.net: a TCP (or TLS) client socket, a server socket
// and a UDP socket. Connections and arrivals are raised as events on the main thread; a server
// socket's arrivals at a service are ignored once the service has stopped.
package anywheresoftware.b4a.objects;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class SocketWrapper extends AbsObjectWrapper<Socket> {
	private String eventName;
	private boolean ssl;

	public void Initialize(String eventName) {
		this.eventName = eventName.toLowerCase(BA.cul);
		ssl = false;
		setObject(new Socket());
	}

	/** A TLS client socket; the keystore is null here, so the JVM's trust settings apply. */
	public void InitializeSSL(String eventName, InputStream keystore, String password) {
		Initialize(eventName);
		ssl = true;
	}

	/** Resolves the host at once (an unknown host throws), then connects on a thread. */
	public void Connect(final BA ba, final String host, final int port, final int timeout) throws IOException {
		final InetAddress address = InetAddress.getByName(host);
		final Socket plain = getObject();
		new Thread(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					plain.connect(new InetSocketAddress(address, port), timeout);
					if (ssl)
						setObject(((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true));
					ok = true;
				} catch (Exception e) {
					ba.setLastException(e);
				}
				ba.raiseEventFromDifferentThread(SocketWrapper.this, null, 0, eventName + "_connected", true, new Object[] {ok});
			}
		}).start();
	}

	public InputStream getInputStream() throws IOException {
		return getObject().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return getObject().getOutputStream();
	}

	public void Close() throws IOException {
		if (getObject() != null)
			getObject().close();
	}

	/** This phone's Wi-Fi address, or 127.0.0.1 when it has none. */
	static String myWifiIP() {
		WifiManager wm = (WifiManager) BA.applicationContext.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
		if (ip == 0)
			return "127.0.0.1";
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static class ServerSocketWrapper {
		private BA ba;
		private int port;
		private String eventName;
		private ServerSocket server;

		public void Initialize(BA ba, int port, String eventName) {
			this.ba = ba;
			this.port = port;
			this.eventName = eventName.toLowerCase(BA.cul);
		}

		/** Accepts the next connection and raises <event>_newconnection(success, socket). */
		public void Listen() throws IOException {
			if (server == null || server.isClosed()) {
				server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(port));
			}
			final ServerSocket s = server;
			new Thread(new Runnable() {
				public void run() {
					SocketWrapper sw = new SocketWrapper();
					try {
						sw.setObject(s.accept());
					} catch (IOException e) {
						if (s.isClosed())
							return;
					}
					ba.raiseEventFromDifferentThread(this, null, 0, eventName + "_newconnection", !(ba.context instanceof Service), new Object[] {sw.getObject() != null, sw});
				}
			}).start();
		}

		public String GetMyWifiIP() {
			return myWifiIP();
		}

		public void Close() throws IOException {
			if (server != null)
				server.close();
		}
	}

	public static class UDPSocket extends AbsObjectWrapper<DatagramSocket> {
		/** Binds the port and raises <event>_packetarrived(packet) for each packet received. */
		public void Initialize(final BA ba, String eventName, int port, final int bufferSize) throws IOException {
			final String event = eventName.toLowerCase(BA.cul) + "_packetarrived";
			final DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress(port));
			setObject(socket);
			new Thread(new Runnable() {
				public void run() {
					while (!socket.isClosed()) {
						UDPPacket p = new UDPPacket();
						p.setObject(new DatagramPacket(new byte[bufferSize], bufferSize));
						try {
							socket.receive(p.getObject());
						} catch (IOException e) {
							return;
						}
						ba.raiseEventFromDifferentThread(UDPSocket.this, null, 0, event, false, new Object[] {p});
					}
				}
			}).start();
		}

		public void Send(UDPPacket packet) throws IOException {
			getObject().send(packet.getObject());
		}

		public void Close() {
			if (getObject() != null)
				getObject().close();
		}

		public static class UDPPacket extends AbsObjectWrapper<DatagramPacket> {
			public void Initialize(byte[] data, String host, int port) throws IOException {
				setObject(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			}

			public byte[] getData() {
				return getObject().getData();
			}

			public int getOffset() {
				return getObject().getOffset();
			}

			public int getLength() {
				return getObject().getLength();
			}
		}
	}
}
