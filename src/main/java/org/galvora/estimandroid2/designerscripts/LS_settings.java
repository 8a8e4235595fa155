/*
 * Scales all views, then centres estimad horizontally.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_settings{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
// Centred using its scaled width: a 300 px view in a 1080 px screen gets left = 540 - 150 = 390.
views.get("estimad").vw.setLeft((int)((width)*(0.5)-views.get("estimad").vw.getWidth()/2));
}
}
