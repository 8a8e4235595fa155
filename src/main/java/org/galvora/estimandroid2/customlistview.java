/*
 * A scrolling list of panels. initialize builds a ScrollView that holds one container panel, and
 * designercreateview places that ScrollView in the designer's base panel, so initialize must run
 * first. add wraps each panel in a holder with click listeners and appends it to _panels while its
 * value goes to _values; the two lists stay parallel through add, removeat and clear, and every
 * change ends with _layoutitems.
 */
package org.galvora.estimandroid2;

import android.view.View;
import android.widget.ScrollView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

// Class module (designer custom view): a scrolling list of panels. A click on an item raises
// <event>_itemclick(index, value) in the callback module, a long click <event>_itemlongclick(index, value).
public class customlistview {
private BA ba;
public anywheresoftware.b4a.keywords.Common __c = null;
public Object _mcallback = null;
public String _meventname = "";
public PanelWrapper _mbase = null;
public ScrollView _sv = null;
public PanelWrapper _items = null;
public List _panels = null;
public List _values = null;
public boolean IsInitialized() {
return ba != null;
}
public String  _initialize(BA _ba,Object _callback,String _eventname) throws Exception{
ba = _ba;
_mcallback = _callback;
_meventname = _eventname.toLowerCase(BA.cul);
_panels = new List();
_panels.Initialize();
_values = new List();
_values.Initialize();
_items = new PanelWrapper();
_items.Initialize(ba,"");
_sv = new ScrollView(ba.context);
// The container starts at height 0; _layoutitems sets it to the sum of the item heights so the
// scroll range fits the items.
_sv.addView(_items.getObject(),new android.view.ViewGroup.LayoutParams(-1,0));
return "";
}
public String  _designercreateview(PanelWrapper _base,LabelWrapper _lbl,Map _props) throws Exception{
_mbase = _base;
_mbase.AddView(_sv,0,0,-1,-1);
return "";
}
public PanelWrapper  _asview() throws Exception{
return _mbase;
}
public String  _add(PanelWrapper _pnl,int _itemheight,Object _value) throws Exception{
final PanelWrapper _holder = new PanelWrapper();
_holder.Initialize(ba,"");
_holder.AddView(_pnl.getObject(),0,0,-1,_itemheight);
_holder.getObject().setOnClickListener(new View.OnClickListener() {
public void onClick(View v) {
// The index is looked up when the click happens, so it stays right after removeat has shifted
// later items.
ba.raiseEvent(v,_meventname+"_itemclick",_panels.IndexOf(_holder),_values.Get(_panels.IndexOf(_holder)));
}
});
_holder.getObject().setOnLongClickListener(new View.OnLongClickListener() {
public boolean onLongClick(View v) {
ba.raiseEvent(v,_meventname+"_itemlongclick",_panels.IndexOf(_holder),_values.Get(_panels.IndexOf(_holder)));
// Returning true consumes the long click, so no click event follows it.
return true;
}
});
// Added at top 0; _layoutitems then moves it below the items already in the list.
_items.AddView(_holder.getObject(),0,0,-1,_itemheight);
_panels.Add((Object)(_holder));
_values.Add(_value);
_layoutitems();
return "";
}
public String  _clear() throws Exception{
_items.getObject().removeAllViews();
_panels.Clear();
_values.Clear();
_layoutitems();
return "";
}
public String  _removeat(int _index) throws Exception{
// The index must be valid; the panel and its value are removed together to keep both lists
// aligned.
_items.getObject().removeView(((PanelWrapper)(_panels.Get(_index))).getObject());
_panels.RemoveAt(_index);
_values.RemoveAt(_index);
_layoutitems();
return "";
}
// stacks the items one under another
public String  _layoutitems() throws Exception{
// Heights 54, 54 and 80 give tops 0, 54 and 108 and a container height of 188.
int _top = 0;
for (int _i = 0; _i < _panels.getSize(); _i++) {
PanelWrapper _p = (PanelWrapper)(_panels.Get(_i));
_p.setTop(_top);
_top = _top+_p.getHeight();
 }
_items.getObject().getLayoutParams().height = _top;
_items.getObject().requestLayout();
return "";
}
}
