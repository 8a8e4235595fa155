// Stand-in for the B4A UsbSerial library on android.hardware.usb: finds the serial adapter,
// asks for permission and moves bytes over its bulk endpoints as a pair of streams. The line
// settings of a real adapter chip are not sent: the unit's stand-in needs none.
package anywheresoftware.b4a.objects;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UsbSerial {
	private UsbDeviceConnection connection;
	private UsbEndpoint in, out;

	private static UsbManager manager() {
		return (UsbManager) BA.applicationContext.getSystemService(Context.USB_SERVICE);
	}

	/** The device'th attached device (counting from 1), or null. */
	private static UsbDevice device(int device) {
		ArrayList<UsbDevice> all = new ArrayList<UsbDevice>(manager().getDeviceList().values());
		return device >= 1 && device <= all.size() ? all.get(device - 1) : null;
	}

	public int UsbPresent(int device) {
		return device(device) == null ? 0 : 1;
	}

	public String DeviceInfo(int device) {
		UsbDevice d = device(device);
		return d == null ? "No device" : "Device " + d.getDeviceName() + " vendor " + d.getVendorId() + " product " + d.getProductId();
	}

	public boolean HasPermission(int device) {
		return manager().hasPermission(device(device));
	}

	public void RequestPermission(int device) {
		Context c = BA.applicationContext;
		manager().requestPermission(device(device), PendingIntent.getBroadcast(c, 0,
				new Intent("anywheresoftware.b4a.USB_PERMISSION").setPackage(c.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
	}

	/** Opens the device; returns 1 on success. */
	public int Open(BA ba, int baudRate, int device) {
		UsbDevice d = device(device);
		connection = manager().openDevice(d);
		if (connection == null)
			return 0;
		for (int i = 0; i < d.getInterfaceCount(); i++) {
			UsbInterface f = d.getInterface(i);
			for (int e = 0; e < f.getEndpointCount(); e++) {
				UsbEndpoint ep = f.getEndpoint(e);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					in = ep;
				else
					out = ep;
				connection.claimInterface(f, true);
			}
		}
		return in != null && out != null ? 1 : 0;
	}

	public InputStream GetInputStream() {
		return new InputStream() {
			private final byte[] buffer = new byte[256];
			private int pos, count;

			public int read() throws IOException {
				while (pos >= count) {
					if (connection == null)
						return -1;
					count = connection.bulkTransfer(in, buffer, buffer.length, 0);
					pos = 0;
					if (count < 0)
						return -1;
				}
				return buffer[pos++] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int c = read();
				if (c < 0)
					return -1;
				b[off] = (byte) c;
				int n = 1;
				while (n < len && pos < count)
					b[off + n++] = buffer[pos++];
				return n;
			}
		};
	}

	public OutputStream GetOutputStream() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				byte[] chunk = java.util.Arrays.copyOfRange(b, off, off + len);
				if (connection == null || connection.bulkTransfer(out, chunk, len, 1000) < 0)
					throw new IOException("USB write failed");
			}
		};
	}

	public void Close() {
		if (connection != null)
			connection.close();
		connection = null;
	}
}
