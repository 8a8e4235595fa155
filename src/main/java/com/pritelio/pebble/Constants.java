package com.pritelio.pebble;

import anywheresoftware.b4a.BA;

/**
 * Exposed to B4A as PebbleConstants, the holder of the PebbleAppType and PebbleDataType values.
 */
@BA.ShortName("PebbleConstants")
public class Constants {
}
