/*
 * Scales all views, then gives four buttons 40% of the width and right-aligns a column of views
 * with a 10-unit margin. The bottom row is built from allstop upward: swmode shares its top, and
 * statusinfo is placed just below swmode.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_estim3{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("lastprog").vw.setWidth((int)((width)*(0.4)));
views.get("nextprog").vw.setWidth((int)((width)*(0.4)));
views.get("boost").vw.setWidth((int)((width)*(0.4)));
views.get("halt").vw.setWidth((int)((width)*(0.4)));
// The right alignment uses the width set above: with width 1080 and scale 2, left = 1080 - 20 -
// 432 = 628.
views.get("nextprog").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("nextprog").vw.getWidth()));
views.get("halt").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("halt").vw.getWidth()));
views.get("powerinfo").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("powerinfo").vw.getWidth()));
views.get("proginfo").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("proginfo").vw.getWidth()));
views.get("allstop").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("allstop").vw.getWidth()));
views.get("allstop").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("allstop").vw.getHeight()));
// Depends on allstop's top having been set on the line before.
views.get("swmode").vw.setTop((views.get("allstop").vw.getTop()));
// Stacks statusinfo directly under swmode with no gap, at swmode's top plus its height.
views.get("statusinfo").vw.setTop((views.get("swmode").vw.getTop()+views.get("swmode").vw.getHeight()));
}
}
