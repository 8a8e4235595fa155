// Stand-in for the B4A runtime: Intent.
package anywheresoftware.b4a.objects;

import android.content.Intent;
import android.net.Uri;

import anywheresoftware.b4a.AbsObjectWrapper;

public class IntentWrapper extends AbsObjectWrapper<Intent> {
	public void Initialize(String action, String uri) {
		setObject(new Intent(action, uri.length() == 0 ? null : Uri.parse(uri)));
	}

	public void Initialize2(String uri, int flags) throws java.net.URISyntaxException {
		setObject(Intent.parseUri(uri, flags));
	}

	public String GetData() {
		return getObject() == null ? null : getObject().getDataString();
	}

	/** Sets the MIME type and keeps the data. */
	public void SetType(String type) {
		getObject().setDataAndType(getObject().getData(), type);
	}

	public void SetComponent(String component) {
		getObject().setComponent(component.contains("/") ? android.content.ComponentName.unflattenFromString(component) : null);
		if (!component.contains("/"))
			getObject().setPackage(component);
	}
}
