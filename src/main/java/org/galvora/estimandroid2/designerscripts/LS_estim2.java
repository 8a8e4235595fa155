/*
 * Scales all views of this layout, then arranges six buttons in two columns and pins several views
 * to the bottom-right corner. The explicit settings run after scaleAll, so they replace the scaled
 * sizes and positions. Later lines read widths and tops set by earlier lines, so the order of the
 * statements matters.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_estim2{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
// Each button gets 40% of the width, for example 432 px when the width is 1080.
views.get("button1").vw.setWidth((int)((width)*(0.4)));
views.get("button2").vw.setWidth((int)((width)*(0.4)));
views.get("button3").vw.setWidth((int)((width)*(0.4)));
views.get("button4").vw.setWidth((int)((width)*(0.4)));
views.get("button5").vw.setWidth((int)((width)*(0.4)));
views.get("button6").vw.setWidth((int)((width)*(0.4)));
// Right-aligns the view with a 10-unit margin, using the width already set above: with width 1080,
// scale 3 and a 432 px button, left = 1080 - 30 - 432 = 618.
views.get("button2").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("button2").vw.getWidth()));
views.get("button4").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("button4").vw.getWidth()));
views.get("button6").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("button6").vw.getWidth()));
views.get("counter").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("counter").vw.getWidth()));
views.get("allstop").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("allstop").vw.getWidth()));
// Bottom-aligns allstop 10 scaled units above the bottom edge, using its current height.
views.get("allstop").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("allstop").vw.getHeight()));
views.get("launchmode").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("launchmode").vw.getHeight()));
// label3 copies allstop's top, so it must run after allstop has been placed.
views.get("label3").vw.setTop((views.get("allstop").vw.getTop()));
}
}
