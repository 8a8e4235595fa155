// Stand-in for the HttpUtils2 library's HttpJob, doing real HTTP(S) with HttpURLConnection on a
// worker thread. When the job ends, <target>.jobdone(job) is called on the main thread, with
// _success set and the body kept for _getstring and _getinputstream.
package anywheresoftware.b4a.samples.httputils2;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class httpjob {
	public String _jobname = "";
	public boolean _success;
	public String _errormessage = "";
	private BA ba;
	private Object target;
	private byte[] body = new byte[0];

	public String _initialize(BA ba, String name, Object target) {
		this.ba = ba;
		this._jobname = name;
		this.target = target;
		return "";
	}

	private void run(final String url, final byte[] post) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(30000);
					c.setReadTimeout(30000);
					if (post != null) {
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = c.getOutputStream();
						out.write(post);
						out.close();
					}
					_success = c.getResponseCode() / 100 == 2;
					InputStream in = _success ? c.getInputStream() : c.getErrorStream();
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					if (in != null) {
						File.Copy2(in, b);
						in.close();
					}
					body = b.toByteArray();
					if (!_success)
						_errormessage = c.getResponseMessage();
				} catch (Exception e) {
					_success = false;
					_errormessage = e.toString();
				}
				BA.handler.post(new Runnable() {
					public void run() {
						Common.CallSubDelayed2(ba, target, "jobdone", httpjob.this);
					}
				});
			}
		}).start();
	}

	public String _poststring(String url, String text) throws java.io.UnsupportedEncodingException {
		run(url, text.getBytes("UTF-8"));
		return "";
	}

	public String _download(String url) {
		run(url, null);
		return "";
	}

	public String _getstring() throws java.io.UnsupportedEncodingException {
		return new String(body, "UTF-8");
	}

	public File.InputStreamWrapper _getinputstream() {
		return AbsObjectWrapper.ConvertToWrapper(new File.InputStreamWrapper(), new ByteArrayInputStream(body));
	}
}
