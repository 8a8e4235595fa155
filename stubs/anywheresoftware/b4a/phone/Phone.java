// Stand-in for the B4A Phone library: keyboard, browser and e-mail intents, and the
// accelerometer through Android's SensorManager.
package anywheresoftware.b4a.phone;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ActivityWrapper;

public class Phone {
	public static void HideKeyboard(ActivityWrapper activity) {
		InputMethodManager imm = (InputMethodManager) BA.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getObject().getWindowToken(), 0);
	}

	public static class PhoneIntents {
		public Intent OpenBrowser(String url) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
	}

	public static class Email {
		/**
		 * Only subject and body here; B4A's Email also has To, CC, BCC and Attachments lists.
		 */
		public String Subject = "", Body = "";

		public Intent GetIntent() {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, Subject);
			i.putExtra(Intent.EXTRA_TEXT, Body);
			return i;
		}
	}

	public static class PhoneAccelerometer {
		private SensorEventListener listener;

		public void StartListening(final BA ba, String eventName) {
			StopListening(ba);
			final String event = eventName.toLowerCase(BA.cul) + "_accelerometerchanged";
			listener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					ba.raiseEvent(this, event, e.values[0], e.values[1], e.values[2]);
				}

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			SensorManager sm = (SensorManager) BA.applicationContext.getSystemService(Context.SENSOR_SERVICE);
			sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}

		public void StopListening(BA ba) {
			if (listener != null)
				((SensorManager) BA.applicationContext.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
			listener = null;
		}
	}
}
