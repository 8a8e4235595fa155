// Stand-in for the B4A UsbSerial library on android.hardware.usb: finds the serial adapter,
// asks for permission and moves bytes over its bulk endpoints as a pair of streams (a UsbRequest
// for each byte in, bulkTransfer out). The line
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
import android.hardware.usb.UsbRequest;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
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
			boolean bulk = false;
			for (int e = 0; e < f.getEndpointCount(); e++) {
				UsbEndpoint ep = f.getEndpoint(e);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				bulk = true;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					in = ep;
				else
					out = ep;
			}
			if (bulk)
				connection.claimInterface(f, true);
		}
		return in != null && out != null ? 1 : 0;
	}

	/** Reads byte by byte, each through a UsbRequest on the bulk IN endpoint. */
	public InputStream GetInputStream() {
		final UsbRequest request = new UsbRequest();
		request.initialize(connection, in);
		return new InputStream() {
			public int read() throws IOException {
				ByteBuffer b = ByteBuffer.allocate(1);
				UsbDeviceConnection c = connection;
				if (c == null || !request.queue(b, 1) || c.requestWait() == null)
					return -1;
				return b.get(0) & 0xff;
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
