/*
 * Settings live in a map that is read from settings.txt in the internal folder on the first get or
 * set, changed only in memory and written back only by savesettings. process_globals must run
 * first so that the map and the file name exist.
 */
package org.galvora.estimandroid2;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

// Code module: the app's settings, kept in a file in the internal folder so that they survive a restart.
public class statemanager {
private static statemanager mostCurrent = new statemanager();
public static Object getObject() {
    throw new RuntimeException("Code module does not support this method.");
}
public anywheresoftware.b4a.keywords.Common __c = null;
public static String _settingsfile = "";
public static Map _settings = null;
public static String  _getsetting(BA _ba,String _key) throws Exception{
return _getsetting2(_ba,_key,"");
}
public static String  _getsetting2(BA _ba,String _key,String _defaultvalue) throws Exception{
// Loaded lazily on first use; a missing file leaves the map empty, so every key returns its
// default.
if (_settings.IsInitialized()==false) { 
_loadsettings(_ba);
 };
if (_settings.ContainsKey((Object)(_key))==false) { 
return _defaultvalue;
 };
return BA.ObjectToString(_settings.Get((Object)(_key)));
}
public static String  _loadsettings(BA _ba) throws Exception{
_settings.Initialize();
if (File.Exists(File.getDirInternal(),_settingsfile)) { 
// Read into the freshly initialized map; keys that are not in the file stay absent.
_settings = File.ReadMap2(File.getDirInternal(),_settingsfile,_settings);
 };
return "";
}
public static String  _process_globals() throws Exception{
_settingsfile = "settings.txt";
_settings = new Map();
return "";
}
public static String  _savesettings(BA _ba) throws Exception{
// Skipped when nothing was ever loaded or set, so an unused map never overwrites the file.
if (_settings.IsInitialized()) { 
File.WriteMap(File.getDirInternal(),_settingsfile,_settings);
 };
return "";
}
public static String  _setsetting(BA _ba,String _key,String _value) throws Exception{
if (_settings.IsInitialized()==false) { 
_loadsettings(_ba);
 };
_settings.Put((Object)(_key),(Object)(_value));
return "";
}
}
