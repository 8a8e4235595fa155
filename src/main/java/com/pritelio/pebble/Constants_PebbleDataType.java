/*
 * Integer codes for dictionary value types; no code 1 is defined, and 255 marks an invalid type.
 */
package com.pritelio.pebble;

import anywheresoftware.b4a.BA;

@BA.ShortName("PebbleDataType")
public final class Constants_PebbleDataType {
    public static int BYTES = 0;
    public static int UINT = 2;
    public static int INT = 3;
    public static int INVALID = 255;
}
