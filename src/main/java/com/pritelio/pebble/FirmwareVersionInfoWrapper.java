/*
 * Exposes the major, minor, point and tag parts of a PebbleKit firmware version record through
 * read-only getters.
 */
package com.pritelio.pebble;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import com.getpebble.android.kit.PebbleKit;

@BA.ShortName("PebbleFirmwareVersionInfo")
public class FirmwareVersionInfoWrapper extends AbsObjectWrapper<PebbleKit.FirmwareVersionInfo> {

    /**
     * Leaves the wrapped object unset, and every getter dereferences it, so an object must be set
     * before any getter is called.
     */
    public FirmwareVersionInfoWrapper() {
    }
    public FirmwareVersionInfoWrapper(PebbleKit.FirmwareVersionInfo obj) {
        setObject(obj);
    }

    public final int getMajor() {
        return getObject().getMajor();
    }
    public final int getMinor() {
        return getObject().getMinor();
    }
    public final int getPoint() {
        return getObject().getPoint();
    }
    public final String getTag() {
        return getObject().getTag();
    }
}
