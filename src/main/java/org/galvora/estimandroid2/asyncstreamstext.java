/*
 * Wraps an input and an output stream for text lines. initialize starts a background thread that
 * reads bytes, splits them into lines and raises the target's events from that thread. write sends
 * UTF-8 text, and close sets the shared _closed flag before shutting both streams; once the flag
 * is set, writes do nothing and the reader's final event is not raised.
 */
package org.galvora.estimandroid2;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Class module: text lines over a pair of streams. Each line that arrives (ended by CR, LF or CR LF,
// an empty line too) raises <event>_newtext(text) in the target module; the far end closing raises <event>_terminated,
// a read error <event>_error.
public class asyncstreamstext {
private BA ba;
public anywheresoftware.b4a.keywords.Common __c = null;
public Object _mtarget = null;
public String _meventname = "";
public InputStream _in = null;
public OutputStream _out = null;
public boolean _closed = false;
public boolean IsInitialized() {
return ba != null;
}
public String  _initialize(BA _ba,Object _target,String _eventname,File.InputStreamWrapper _instream,File.OutputStreamWrapper _outstream) throws Exception{
ba = _ba;
_mtarget = _target;
_meventname = _eventname.toLowerCase(BA.cul);
_in = _instream.getObject();
_out = _outstream.getObject();
_closed = false;
final InputStream _reader = _in;
new Thread(new Runnable() {
public void run() {
_readlines(_reader);
}
}).start();
return "";
}
public void  _readlines(InputStream _reader) {
ByteArrayOutputStream _line = new ByteArrayOutputStream();
String _ending = "_terminated";
int _last = 0;
try {
// The previous byte is kept so that the LF of a CR LF pair is skipped: bytes 'a',13,10,'b',10 give
// the lines "a" and "b", while 13,13 gives two empty lines.
for (int _b = _reader.read(); _b >= 0; _last = _b, _b = _reader.read()) {
if (_b==10 && _last==13) { 
 }else if (_b==13 || _b==10) { 
// Bytes are gathered raw and decoded as UTF-8 only for a whole line, so a character of several
// bytes is decoded in one piece.
ba.raiseEventFromDifferentThread(this,null,0,_meventname+"_newtext",false,new Object[]{_line.toString("UTF-8")});
_line.reset();
 }else {
_line.write(_b);
 };
 }
 } 
       catch (IOException e) {
ba.setLastException(e);
_ending = "_error";
 };
// Stays quiet after close() was called, or once a later initialize has replaced _in, so only the
// current stream's reader reports its end.
if (_reader==_in && _closed==false) { 
ba.raiseEventFromDifferentThread(this,null,0,_meventname+_ending,false,new Object[0]);
 };
}
/**
 * Synchronized so texts from two callers are not interleaved on the stream; a write error is only
 * recorded with setLastException and raises no event.
 */
public synchronized String  _write(String _text) throws Exception{
if (_closed) { 
return "";
 };
try { _out.write(_text.getBytes("UTF-8"));
_out.flush();
 } 
       catch (IOException e) {
ba.setLastException(e);
 };
return "";
}
public String  _close() throws Exception{
_closed = true;
try { _in.close();
_out.close();
 } 
       catch (IOException e) {
ba.setLastException(e);
 };
return "";
}
}
