// Stand-in for the B4A runtime: service helpers. There is no starter service in this app, so the
// StarterHelper lets every activity and service start at once.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

public class ServiceHelper {
	private final Service service;

	public ServiceHelper(Service service) {
		this.service = service;
	}

	public static void init() {
	}

	public void StartForeground(int id, Notification notification) {
		service.startForeground(id, notification);
	}

	public void StopForeground(int id) {
		service.stopForeground(true);
	}

	public static class StarterHelper {
		public static boolean startFromActivity(Activity activity, BA processBA, Runnable waitForLayout, boolean b) {
			return true;
		}

		public static boolean startFromServiceCreate(BA processBA, boolean b) {
			return true;
		}

		public static boolean onStartCommand(BA processBA, Runnable handleStart) {
			handleStart.run();
			return true;
		}

		public static void addWaitForLayout(Runnable r) {
			BA.handler.post(r);
		}

		public static void removeWaitForLayout() {
		}

		public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper service, BA processBA) {
			IntentWrapper iw = new IntentWrapper();
			if (intent != null && intent.hasExtra("b4a_internal_intent"))
				intent = (Intent) intent.getParcelableExtra("b4a_internal_intent");
			iw.setObject(intent);
			return iw;
		}

		public static void startServiceFromReceiver(Context context, Intent intent, boolean foreground, Class<?> ba) {
			context.startService(intent);
		}
	}
}
