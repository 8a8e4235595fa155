/*
 * Wraps a PebbleKit dictionary so keyed values can be added, read, removed, and converted to or
 * from JSON. Initialize or the one-argument constructor must supply the dictionary first, since
 * every method goes through the wrapped object. The readers and the JSON conversions swallow any
 * exception, returning null, or false for fromJson, instead of propagating it.
 */
package com.pritelio.pebble;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import com.getpebble.android.kit.util.PebbleDictionary;

@BA.ShortName("PebbleDictionary")
public class PebbleDictionaryWrapper extends AbsObjectWrapper<PebbleDictionary> {

    public PebbleDictionaryWrapper() {
    }

    /**
     * Replaces any wrapped dictionary with a new empty one; the BA argument is not used.
     */
    public void Initialize(BA ba) {
        setObject(new PebbleDictionary());
    }

    public PebbleDictionaryWrapper(PebbleDictionary obj) {
        setObject(obj);
    }

    public int size() {
        return getObject().size();
    }

    public boolean contains(int key) {
        return getObject().contains(key);
    }

    public void remove(int key) {
        getObject().remove(key);
    }

    public void addBytes(int key, byte[] value) {
        getObject().addBytes(key, value);
    }

    public void addString(int key, String value) {
        getObject().addString(key, value);
    }

    public void addInt8(int key, byte value) {
        getObject().addInt8(key, value);
    }

    /**
     * Java has no unsigned byte, so the caller passes the bit pattern in a signed byte, which is
     * forwarded unchanged.
     */
    public void addUint8(int key, byte value) {
        getObject().addUint8(key, value);
    }

    public void addInt16(int key, short value) {
        getObject().addInt16(key, value);
    }

    public void addUint16(int key, short value) {
        getObject().addUint16(key, value);
    }

    public void addInt32(int key, int value) {
        getObject().addInt32(key, value);
    }

    public void addUint32(int key, int value) {
        getObject().addUint32(key, value);
    }

    public Long getInteger(int key) {
        Long res = null;
        // Any exception from the lookup is discarded and null is returned, so a failed read and a
        // null result look the same.
        try {
            res = getObject().getInteger(key);
        } catch (Exception e) {

        }
        return res;
    }

    public Long getUnsignedIntegerAsLong(int key) {
        Long res = null;
        try {
            res = getObject().getUnsignedIntegerAsLong(key);
        } catch (Exception e) {

        }
        return res;
    }

    public byte[] getBytes(int key) {
        byte[] res = null;
        try {
            res = getObject().getBytes(key);
        } catch (Exception e) {

        }
        return res;
    }

    public String getString(int key) {
        String res = null;
        try {
            res = getObject().getString(key);
        } catch (Exception e) {

        }
        return res;
    }

    public String toJsonString() {
        String res = null;
        try {
            res = getObject().toJsonString();
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * If parsing throws, the previous dictionary stays wrapped and false is returned; true means
     * the wrapped object was replaced.
     */
    public boolean fromJson(String str) {
        boolean bRV = false;
        try {
            setObject(PebbleDictionary.fromJson(str));
            bRV = true;
        } catch (Exception e) {

        }
        return bRV;
    }
}
