/*
 * Integer codes for watch app categories: sports, golf and other.
 */
package com.pritelio.pebble;

import anywheresoftware.b4a.BA;

@BA.ShortName("PebbleAppType")
public final class Constants_PebbleAppType {
	public static int SPORTS = 0;
	public static int GOLF = 1;
	public static int OTHER = 2;
}
