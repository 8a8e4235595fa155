// Stand-in for the HttpUtils2 library's service module; jobs run on their own threads here, so
// it keeps no state.
package anywheresoftware.b4a.samples.httputils2;

public class httputils2service {
	public static String _process_globals() {
		return "";
	}
}
