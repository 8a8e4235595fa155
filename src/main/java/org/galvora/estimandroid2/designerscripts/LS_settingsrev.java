/*
 * Scales all views, centres estimad, and lays six buttons in a row, each one sixth of the width.
 * Every other button takes btncontrol's width and is chained 1 px after its left neighbour, so
 * btncontrol's width must be set first and the chain must run left to right.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_settingsrev{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("estimad").vw.setLeft((int)((width)*(0.5)-views.get("estimad").vw.getWidth()/2));
// The width is an int multiplied by 1 and divided by 6, so the division is integer and truncates:
// 1080 gives 180, and 1000 gives 166.
views.get("btncontrol").vw.setWidth((int)((width)*(1)/(6)));
views.get("btnbluetooth").vw.setWidth((views.get("btncontrol").vw.getWidth()));
views.get("btnnetwork").vw.setWidth((views.get("btncontrol").vw.getWidth()));
views.get("btnpebble").vw.setWidth((views.get("btncontrol").vw.getWidth()));
views.get("btnstimbroker").vw.setWidth((views.get("btncontrol").vw.getWidth()));
views.get("btnusers").vw.setWidth((views.get("btncontrol").vw.getWidth()));
// Each left is the previous button's left plus its width plus 1 px. With width 1080 and btncontrol
// at 0, the buttons start at 0, 181, 362, 543, 724 and 905.
views.get("btnbluetooth").vw.setLeft((int)(views.get("btncontrol").vw.getLeft()+views.get("btncontrol").vw.getWidth()+(1)));
views.get("btnnetwork").vw.setLeft((int)(views.get("btnbluetooth").vw.getLeft()+views.get("btnbluetooth").vw.getWidth()+(1)));
views.get("btnpebble").vw.setLeft((int)(views.get("btnnetwork").vw.getLeft()+views.get("btnnetwork").vw.getWidth()+(1)));
views.get("btnstimbroker").vw.setLeft((int)(views.get("btnpebble").vw.getLeft()+views.get("btnpebble").vw.getWidth()+(1)));
views.get("btnusers").vw.setLeft((int)(views.get("btnstimbroker").vw.getLeft()+views.get("btnstimbroker").vw.getWidth()+(1)));
}
}
