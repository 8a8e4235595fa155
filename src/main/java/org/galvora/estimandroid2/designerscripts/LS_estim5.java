/*
 * Scales all views, then builds a centred vertical stack: calibrate, results 10 units below it,
 * motionaction 20 units below that, and a row with motionr2 and motionr5 under motionaction. Each
 * top depends on the one before, so the statements must stay in this order. allstop and motionrun
 * sit in the bottom-right and bottom-left corners.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_estim5{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("allstop").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("allstop").vw.getWidth()));
views.get("allstop").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("allstop").vw.getHeight()));
views.get("calibrate").vw.setLeft((int)((width)*(0.5)-views.get("calibrate").vw.getWidth()/2));
// results starts 10 scaled units below calibrate's bottom; calibrate keeps its scaled top.
views.get("results").vw.setTop((int)(0+views.get("calibrate").vw.getTop()+views.get("calibrate").vw.getHeight()+(scale)*(10)));
views.get("results").vw.setLeft((int)((width)*(0.5)-views.get("results").vw.getWidth()/2));
views.get("motionaction").vw.setLeft((int)((width)*(0.5)-views.get("motionaction").vw.getWidth()/2));
// The gap here is 20 scaled units, twice the other gaps in this stack.
views.get("motionaction").vw.setTop((int)(views.get("results").vw.getTop()+views.get("results").vw.getHeight()+(20)*(scale)));
views.get("motionr2").vw.setTop((int)(0+views.get("motionaction").vw.getTop()+views.get("motionaction").vw.getHeight()+(scale)*(10)));
views.get("motionr5").vw.setTop((views.get("motionr2").vw.getTop()));
views.get("motionr2").vw.setLeft((views.get("motionaction").vw.getLeft()));
// Right-aligns motionr5 with motionaction's right edge, so motionr2 and motionr5 span the same
// width as motionaction.
views.get("motionr5").vw.setLeft((views.get("motionaction").vw.getLeft()+views.get("motionaction").vw.getWidth()-views.get("motionr5").vw.getWidth()));
// Bottom-left corner with a 10-unit margin on both sides, mirroring allstop on the right.
views.get("motionrun").vw.setLeft((int)((scale)*(10)));
views.get("motionrun").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("motionrun").vw.getHeight()));
}
}
