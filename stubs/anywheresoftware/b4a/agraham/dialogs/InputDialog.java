// Stand-in for the B4A Dialogs library: modal input, number and custom dialogs. Show returns the
// pressed button's DialogResponse value once the person has pressed it.
package anywheresoftware.b4a.agraham.dialogs;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;

public class InputDialog {
	private String hint = "", input = "";
	private int inputType = InputType.TYPE_CLASS_TEXT;
	private int response;

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setInputType(int type) {
		inputType = type;
	}

	public String getInput() {
		return input;
	}

	public int getResponse() {
		return response;
	}

	public int Show(String message, String title, String positive, String cancel, String negative, BA ba, Bitmap icon) {
		// The icon argument is ignored in this stub, unlike the Dialogs library, which shows it in
		// the dialog's title. The same holds for the number and custom dialogs below.
		EditText edit = new EditText(ba.currentActivity());
		edit.setHint(hint);
		edit.setInputType(inputType);
		edit.setText(input);
		response = Msgbox.showModal(new AlertDialog.Builder(ba.currentActivity()).setTitle(title).setMessage(message).setView(edit), positive, cancel, negative);
		input = edit.getText().toString();
		return response;
	}

	public static class NumberDialog {
		private int number, digits = 1;
		private boolean showSign;

		public void setDigits(int digits) {
			this.digits = digits;
		}

		public void setShowSign(boolean showSign) {
			this.showSign = showSign;
		}

		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public int Show(String title, String positive, String cancel, String negative, BA ba, Bitmap icon) {
			EditText edit = new EditText(ba.currentActivity());
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | (showSign ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
			edit.setFilters(new android.text.InputFilter[] {new android.text.InputFilter.LengthFilter(digits + (showSign ? 1 : 0))});
			edit.setText(String.valueOf(number));
			int r = Msgbox.showModal(new AlertDialog.Builder(ba.currentActivity()).setTitle(title).setView(edit), positive, cancel, negative);
			if (r == android.content.DialogInterface.BUTTON_POSITIVE) {
				try {
					number = Integer.parseInt(edit.getText().toString());
				} catch (NumberFormatException e) {
					// keeps the previous number
				}
			}
			return r;
		}
	}

	public static class CustomDialog {
		private BALayout content;

		public void AddView(View view, int left, int top, int width, int height) {
			if (content == null)
				content = new BALayout(view.getContext());
			content.addView(view, new BALayout.LayoutParams(left, top, width, height));
		}

		public int Show(String title, String positive, String cancel, String negative, BA ba, Bitmap icon) {
			if (content.getParent() != null)
				((ViewGroup) content.getParent()).removeView(content);
			return Msgbox.showModal(new AlertDialog.Builder(ba.currentActivity()).setTitle(title).setView(content), positive, cancel, negative);
		}
	}
}
