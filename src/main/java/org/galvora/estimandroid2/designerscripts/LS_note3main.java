/*
 * Holds two layout routines, a general one that scales all views and bottom-aligns allstop with
 * connecttoggle, and a variant keyed to a 1080x1920 size.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_note3main{

/**
 * Only sets the scale rate and moves playcam 20 scaled units below bosstabs, without calling
 * scaleAll.
 */
public static void LS_1080x1920_3(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
views.get("playcam").vw.setTop((int)((views.get("bosstabs").vw.getTop()+views.get("bosstabs").vw.getHeight()+(20)*(scale))));
}
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
views.get("allstop").vw.setLeft((int)(0+(width)*(1.0)-(scale)*(10)-views.get("allstop").vw.getWidth()));
// Aligns the bottom of allstop with the bottom of connecttoggle, whatever their heights are.
views.get("allstop").vw.setTop((int)(views.get("connecttoggle").vw.getTop()+views.get("connecttoggle").vw.getHeight()-views.get("allstop").vw.getHeight()));
}
}
