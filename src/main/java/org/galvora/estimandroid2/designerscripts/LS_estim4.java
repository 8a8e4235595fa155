/*
 * Scales all views, then pins allstop to the bottom-right corner and builds the rest of the layout
 * around it. Two bar graphs, their max labels and progimage are centred on the 25% and 75% width
 * marks, and logobox is a centred square near the top. The graphs are placed after their heights
 * are set, and grapha is placed after allstop, so reordering these lines changes the result.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_estim4{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
// allstop's left and top are set here, before grapha's top is computed from allstop's top.
views.get("allstop").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("allstop").vw.getWidth()));
views.get("allstop").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("allstop").vw.getHeight()));
// progimage gets a fixed 100x50 scaled size and is then centred on the quarter mark and bottom-aligned using that new size.
views.get("progimage").vw.setWidth((int)((scale)*(100)));
views.get("progimage").vw.setHeight((int)((scale)*(50)));
views.get("progimage").vw.setLeft((int)((width)*(0.25)-views.get("progimage").vw.getWidth()/2));
views.get("progimage").vw.setTop((int)(0+(height)*(1.0)-(scale)*(10)-views.get("progimage").vw.getHeight()));
views.get("logobox").vw.setTop((int)((10)*(scale)));
// Width and height both come from the screen width, so logobox is square, 60% of the width per
// side.
views.get("logobox").vw.setWidth((int)((width)*(0.6)));
views.get("logobox").vw.setHeight((int)((width)*(0.6)));
// Centred horizontally: with width 1080 the box is 648 wide and left = 540 - 324 = 216.
views.get("logobox").vw.setLeft((int)((width)*(0.5)-views.get("logobox").vw.getWidth()/2));
// Centres each graph and its max label on a quarter mark using the scaled width; integer division
// halves the width, rounding down.
views.get("grapha").vw.setLeft((int)((width)*(0.25)-views.get("grapha").vw.getWidth()/2));
views.get("graphb").vw.setLeft((int)((width)*(0.75)-views.get("graphb").vw.getWidth()/2));
views.get("maxa").vw.setLeft((int)((width)*(0.25)-views.get("maxa").vw.getWidth()/2));
views.get("maxb").vw.setLeft((int)((width)*(0.75)-views.get("maxb").vw.getWidth()/2));
// Height is 80% of the screen minus 120 scaled units, for example 1920*0.8 - 3*120 = 1176 with
// scale 3.
views.get("grapha").vw.setHeight((int)((height)*(0.8)-(scale)*(120)));
views.get("graphb").vw.setHeight((views.get("grapha").vw.getHeight()));
// Puts grapha's bottom 10 scaled units above allstop's top.
views.get("grapha").vw.setTop((int)(views.get("allstop").vw.getTop()-(scale)*(10)-views.get("grapha").vw.getHeight()));
// Aligns graphb's bottom with grapha's bottom, which gives the same top here because the heights
// were made equal above.
views.get("graphb").vw.setTop((views.get("grapha").vw.getTop()+views.get("grapha").vw.getHeight()-views.get("graphb").vw.getHeight()));
}
}
