// Stand-in for the B4A runtime: File, on real files. The assets folder is the marker "AssetsDir".
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class File {
	private static final String ASSETS = "AssetsDir";

	public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
		public void Close() throws IOException {
			getObject().close();
		}
	}

	public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
		public void Close() throws IOException {
			getObject().close();
		}
	}

	public static String getDirInternal() {
		return BA.applicationContext.getFilesDir().toString();
	}

	public static String getDirDefaultExternal() {
		java.io.File d = BA.applicationContext.getExternalFilesDir(null);
		d.mkdirs();
		return d.toString();
	}

	public static String getDirAssets() {
		return ASSETS;
	}

	public static String Combine(String dir, String fileName) {
		return new java.io.File(dir, fileName).toString();
	}

	public static boolean Exists(String dir, String fileName) {
		if (dir.equals(ASSETS)) {
			try {
				OpenInput(dir, fileName).Close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return new java.io.File(dir, fileName).exists();
	}

	public static InputStreamWrapper OpenInput(String dir, String fileName) throws IOException {
		InputStream in = dir.equals(ASSETS) ? BA.applicationContext.getAssets().open(fileName) : new FileInputStream(new java.io.File(dir, fileName));
		return AbsObjectWrapper.ConvertToWrapper(new InputStreamWrapper(), in);
	}

	public static OutputStreamWrapper OpenOutput(String dir, String fileName, boolean append) throws IOException {
		return AbsObjectWrapper.ConvertToWrapper(new OutputStreamWrapper(), new FileOutputStream(new java.io.File(dir, fileName), append));
	}

	/**
	 * Leaves the input stream open, unlike B4A's Copy2, which closes it when done, so the callers
	 * here close it themselves.
	 */
	public static void Copy2(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
	}

	public static void Copy(String dirSource, String fileSource, String dirTarget, String fileTarget) throws IOException {
		InputStream in = OpenInput(dirSource, fileSource).getObject();
		OutputStream out = OpenOutput(dirTarget, fileTarget, false).getObject();
		try {
			Copy2(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/** Reads a map written by WriteMap (a properties file) into a new map. */
	public static Map ReadMap(String dir, String fileName) throws IOException {
		Map m = new Map();
		m.Initialize();
		return ReadMap2(dir, fileName, m);
	}

	public static Map ReadMap2(String dir, String fileName, Map map) throws IOException {
		Properties p = new Properties();
		InputStream in = OpenInput(dir, fileName).getObject();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		for (String k : p.stringPropertyNames())
			map.Put(k, p.getProperty(k));
		return map;
	}

	public static void WriteMap(String dir, String fileName, Map map) throws IOException {
		Properties p = new Properties();
		for (java.util.Map.Entry<Object, Object> e : map.getObject().entrySet())
			p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		OutputStream out = OpenOutput(dir, fileName, false).getObject();
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}
}
