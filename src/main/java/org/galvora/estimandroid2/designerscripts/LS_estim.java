/*
 * Scales every view of the estim layout, then sizes and places three of them from the screen
 * width, height and scale factor passed in.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_estim{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("program").vw.setWidth((int)((width)*(0.4)));
// Right-side placement: powermode and powerlevel share the same left edge, 120 scaled units in
// from the right edge.
views.get("powermode").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(120)));
views.get("powerlevel").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(120)));
views.get("powermode").vw.setTop((int)((10)*(scale)));
}
}
