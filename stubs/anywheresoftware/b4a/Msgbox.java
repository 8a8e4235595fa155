// Stand-in for the B4A runtime: modal and async dialogs. A modal dialog runs the main thread's
// message loop until the person presses one of its buttons, then returns that button's
// DialogResponse value (DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL as "cancel", BUTTON_NEGATIVE).
package anywheresoftware.b4a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Msgbox {
	public static boolean isDismissing;
	private static final ArrayList<Dialog> open = new ArrayList<Dialog>();

	/** The result holder a dialog's buttons write to. */
	private static class Result implements DialogInterface.OnClickListener {
		public int value = DialogInterface.BUTTON_NEUTRAL;

		public void onClick(DialogInterface dialog, int which) {
			value = which;
		}
	}

	/** Adds the non-empty buttons: positive, "cancel" (neutral) and negative. */
	private static AlertDialog.Builder buttons(AlertDialog.Builder b, String positive, String cancel, String negative, DialogInterface.OnClickListener l) {
		if (positive.length() > 0)
			b.setPositiveButton(positive, l);
		if (cancel.length() > 0)
			b.setNeutralButton(cancel, l);
		if (negative.length() > 0)
			b.setNegativeButton(negative, l);
		return b;
	}

	/** Shows a dialog with these buttons until one is pressed, and returns which. */
	public static int showModal(AlertDialog.Builder b, String positive, String cancel, String negative) {
		Result r = new Result();
		showAndWait(buttons(b, positive, cancel, negative, r).create());
		return r.value;
	}

	/** Shows the dialog and runs the message loop until it is dismissed. */
	public static void showAndWait(Dialog d) {
		open.add(d);
		d.show();
		try {
			MessageQueue q = Looper.myQueue();
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			while (d.isShowing()) {
				Message m = (Message) next.invoke(q);
				if (m == null)
					break;
				m.getTarget().dispatchMessage(m);
			}
		} catch (Exception e) {
			throw BA.toRuntime("modal dialog", e);
		}
		open.remove(d);
	}

	/** Shows a dialog that raises msgbox_result with the pressed button, and returns at once. */
	public static Dialog showAsync(AlertDialog.Builder b, String positive, String cancel, String negative, final BA ba, boolean cancelable) {
		final Result r = new Result();
		buttons(b, positive, cancel, negative, r);
		b.setCancelable(cancelable);
		Dialog d = b.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				open.remove(dialog);
				ba.raiseEvent2(dialog, true, "msgbox_result", false, r.value);
			}
		});
		open.add(d);
		d.show();
		return d;
	}

	public static void dismiss(boolean force) {
		isDismissing = true;
		for (Dialog d : new ArrayList<Dialog>(open)) {
			open.remove(d);
			try {
				d.dismiss();
			} catch (RuntimeException e) {
				// its window is already gone
			}
		}
	}
}
