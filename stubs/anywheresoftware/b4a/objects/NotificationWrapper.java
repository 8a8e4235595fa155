// Stand-in for the B4A runtime: a notification built with Android's Notification.Builder.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class NotificationWrapper extends AbsObjectWrapper<Notification> {
	static final String CHANNEL = "default";
	private Notification.Builder builder;

	public void Initialize() {
		Context c = BA.applicationContext;
		if (Build.VERSION.SDK_INT >= 26) {
			c.getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(c, CHANNEL);
		} else {
			builder = new Notification.Builder(c);
		}
	}

	public void setLight(boolean light) {
	}

	public void setSound(boolean sound) {
	}

	public void setVibrate(boolean vibrate) {
	}

	public void setOnGoingEvent(boolean ongoing) {
		builder.setOngoing(ongoing);
	}

	public void setIcon(String name) {
		Context c = BA.applicationContext;
		builder.setSmallIcon(c.getResources().getIdentifier(name, "drawable", c.getPackageName()));
	}

	public void SetInfoNew(BA ba, CharSequence title, CharSequence body, Object activity) {
		Context c = BA.applicationContext;
		Intent i = new Intent(c, (Class<?>) activity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentTitle(title).setContentText(body)
				.setContentIntent(PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** The built notification. */
	@Override
	public Notification getObject() {
		return builder.build();
	}
}
