// Stand-in for the B4A runtime's keywords: component calls (CallSub*, Start*/Stop*), dialogs,
// toasts, progress dialogs, Wait For, logging and small helpers, on Android's own APIs.
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;

import java.io.InputStream;
import java.util.Arrays;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	public static float Density = 1f;
	public static final anywheresoftware.b4a.objects.streams.File File = null;
	public static final anywheresoftware.b4a.keywords.constants.Colors Colors = null;
	private static ProgressDialog progressDialog;

	public static class DialogResponse {
		public static final int POSITIVE = -1;
		public static final int CANCEL = -3;
	}

	public static int DipToCurrent(int dip) {
		return (int) (dip * Density);
	}

	public static boolean Not(boolean b) {
		return !b;
	}

	public static double Max(double a, double b) {
		return Math.max(a, b);
	}

	public static double Floor(double d) {
		return Math.floor(d);
	}

	public static char Chr(int code) {
		return (char) code;
	}

	public static List ArrayToList(Object[] items) {
		List l = new List();
		l.setObject(new java.util.ArrayList<Object>(Arrays.asList(items)));
		return l;
	}

	public static void LogImpl(String id, String msg, int color) {
		// Only the message reaches Android's log in this stub and the color is dropped, unlike
		// B4A, which shows the message in that color in its IDE's log.
		Log.i("B4A", msg);
	}

	public static Object Sender(BA ba) {
		return BA.sender;
	}

	public static Exception LastException(BA ba) {
		return ba.getLastException();
	}

	public static void ToastMessageShow(CharSequence text, boolean longDuration) {
		Toast.makeText(BA.applicationContext, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// ---- components ----

	/** The process BA of a module, or null when it has not run yet. */
	static BA targetBA(Object component) {
		try {
			return (BA) ((Class<?>) component).getField("processBA").get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean ready(BA target) {
		return target != null && !target.isActivityPaused();
	}

	private static void delayed(final BA mine, final Object component, final String sub, final Object... args) {
		BA.handler.post(new Runnable() {
			boolean started;
			int tries;

			public void run() {
				BA target = targetBA(component);
				if (ready(target)) {
					target.raiseEvent2(null, true, sub, false, args);
					return;
				}
				if (!started) {
					started = true;
					if (Service.class.isAssignableFrom((Class<?>) component))
						StartService(mine, component);
					else
						StartActivity(mine, component);
				}
				if (++tries < 200)
					BA.handler.postDelayed(this, 50);
			}
		});
	}

	public static void CallSubDelayed(BA mine, Object component, String sub) {
		delayed(mine, component, sub);
	}

	public static void CallSubDelayed2(BA mine, Object component, String sub, Object arg) {
		delayed(mine, component, sub, arg);
	}

	public static void CallSubDelayed3(BA mine, Object component, String sub, Object arg1, Object arg2) {
		delayed(mine, component, sub, arg1, arg2);
	}

	public static Object CallSubNew(BA mine, Object component, String sub) {
		return CallSubNew2(mine, component, sub, new Object[0]);
	}

	public static Object CallSubNew2(BA mine, Object component, String sub, Object... args) {
		BA target = targetBA(component);
		return ready(target) ? target.raiseEvent2(null, true, sub, false, args) : "";
	}

	public static boolean IsPaused(BA mine, Object component) {
		return !ready(targetBA(component));
	}

	private static Context context(BA ba) {
		Activity a = ba.currentActivity();
		return a != null ? a : BA.applicationContext;
	}

	public static void StartActivity(BA ba, Object target) {
		Context c = context(ba);
		// a module's activity that is already open is brought to the front, not opened twice
		Intent i = target instanceof Class ? new Intent(c, (Class<?>) target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) : (Intent) target;
		if (!(c instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	public static void StartService(BA ba, Object service) {
		BA.applicationContext.startService(new Intent(BA.applicationContext, (Class<?>) service));
	}

	public static void StopService(BA ba, Object service) {
		BA.applicationContext.stopService(new Intent(BA.applicationContext, (Class<?>) service));
	}

	// ---- dialogs ----

	private static AlertDialog.Builder builder(BA ba, CharSequence message, CharSequence title) {
		return new AlertDialog.Builder(ba.currentActivity()).setMessage(message).setTitle(title);
	}

	public static int Msgbox2(CharSequence message, CharSequence title, String positive, String cancel, String negative, Bitmap icon, BA ba) {
		// The icon is ignored in this stub, unlike B4A, which shows it in the dialog's title.
		// Msgbox2Async below ignores its icon too.
		return Msgbox.showModal(builder(ba, message, title), positive, cancel, negative);
	}

	public static void MsgboxAsync(CharSequence message, CharSequence title, BA ba) {
		Msgbox.showAsync(builder(ba, message, title), "OK", "", "", ba, true);
	}

	public static Object Msgbox2Async(CharSequence message, CharSequence title, String positive, String cancel, String negative,
			CanvasWrapper.BitmapWrapper icon, BA ba, boolean cancelable) {
		return Msgbox.showAsync(builder(ba, message, title), positive, cancel, negative, ba, cancelable);
	}

	public static int InputList(List items, CharSequence title, int checkedItem, BA ba) {
		CharSequence[] names = new CharSequence[items.getSize()];
		for (int i = 0; i < names.length; i++)
			names[i] = BA.ObjectToCharSequence(items.Get(i));
		final int[] chosen = {DialogResponse.CANCEL};
		AlertDialog d = new AlertDialog.Builder(ba.currentActivity()).setTitle(title)
				.setSingleChoiceItems(names, checkedItem, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						chosen[0] = which;
						dialog.dismiss();
					}
				}).create();
		Msgbox.showAndWait(d);
		return chosen[0];
	}

	public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object senderFilter) {
		// senderFilter is ignored in this stub, so the next raise of the event resumes the sub
		// whoever sent it. B4A resumes it only for the given sender when a filter is passed.
		ba.waitFor(event, rs);
	}

	public static void ProgressDialogShow(BA ba, CharSequence text) {
		ProgressDialogHide();
		progressDialog = ProgressDialog.show(ba.currentActivity(), "", text, true, true);
	}

	public static void ProgressDialogHide() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	public static CanvasWrapper.BitmapWrapper LoadBitmap(String dir, String fileName) throws java.io.IOException {
		InputStream in = anywheresoftware.b4a.objects.streams.File.OpenInput(dir, fileName).getObject();
		try {
			return AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), BitmapFactory.decodeStream(in));
		} finally {
			in.close();
		}
	}
}
