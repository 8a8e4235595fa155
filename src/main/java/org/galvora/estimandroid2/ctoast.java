/*
 * Shows a message label over an activity for some seconds. toastmessageshow2 hides any earlier
 * label, builds a new one sized to 80% of the stored width and 25% of the stored height, centres
 * it on a point given in percent and starts a timer. The timer's tick removes the label; the
 * hideTimer event reaches _hidetimer_tick through the BA that initialize creates with this object
 * as its target.
 */
package org.galvora.estimandroid2;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.Timer;

// Class module: a custom toast, a label shown over the activity for some seconds.
public class ctoast {
private BA ba;
public anywheresoftware.b4a.keywords.Common __c = null;
public ActivityWrapper _mactivity = null;
public Object _mmodule = null;
public int _mheight = 0;
public int _mwidth = 0;
public LabelWrapper _lbl = null;
public Timer _hidetimer = null;
public boolean IsInitialized() {
return ba != null;
}
public String  _initialize(BA _ba,ActivityWrapper _activity,Object _module,int _height,int _width) throws Exception{
ba = new BA(_ba,this,"org.galvora.estimandroid2.ctoast");
_mactivity = _activity;
_mmodule = _module;
_mheight = _height;
_mwidth = _width;
_lbl = new LabelWrapper();
_hidetimer = new Timer();
return "";
}
// shows _msg for _seconds, centred on the point _xpercent, _ypercent of the screen
public String  _toastmessageshow2(String _msg,int _seconds,int _xpercent,int _ypercent,String _icon,int _textcolor,int _backcolor,int _textsize,boolean _centred) throws Exception{
int _w = 0;
int _h = 0;
if (_lbl.IsInitialized()) { 
_lbl.getObject().setVisibility(android.view.View.GONE);
 };
_lbl = new LabelWrapper();
_lbl.Initialize(ba,"");
_lbl.setText(BA.ObjectToCharSequence(_msg));
_lbl.getObject().setTextColor(_textcolor);
_lbl.setColor(_backcolor);
_lbl.getObject().setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,_textsize);
if (_centred) { 
_lbl.getObject().setGravity(android.view.Gravity.CENTER);
 };
_w = (int) (_mwidth*0.8);
_h = (int) (_mheight*0.25);
// Width 1000, height 2000, x 50 and y 50 give w 800 and h 500, so the label sits at left
// 500-400=100 and top 1000-250=750.
_mactivity.getObject().addView(_lbl.getObject(),new anywheresoftware.b4a.BALayout.LayoutParams((int) (_mwidth*_xpercent/100.0-_w/2.0),(int) (_mheight*_ypercent/100.0-_h/2.0),_w,_h));
// Seconds become milliseconds; initializing again restarts the countdown for each new message.
_hidetimer.Initialize(ba,"hideTimer",_seconds*1000L);
_hidetimer.setEnabled(true);
return "";
}
public String  _hidetimer_tick() throws Exception{
_hidetimer.setEnabled(false);
_lbl.getObject().setVisibility(android.view.View.GONE);
_mactivity.getObject().removeView(_lbl.getObject());
return "";
}
}
