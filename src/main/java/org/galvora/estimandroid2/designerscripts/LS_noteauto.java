/*
 * Scales all views, then arranges six buttons in two rows of three, each 20% of the width, with
 * 5-unit gaps. counter and boost are widened to 30% and pushed flush against the right edge. Each
 * button's left comes from its neighbour's left and width, so the widths must be set first.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_noteauto{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
// With width 1080 each button is 216 px wide.
views.get("button1").vw.setWidth((int)((width)*(0.2)));
views.get("button2").vw.setWidth((int)((width)*(0.2)));
views.get("button3").vw.setWidth((int)((width)*(0.2)));
views.get("button4").vw.setWidth((int)((width)*(0.2)));
views.get("button5").vw.setWidth((int)((width)*(0.2)));
views.get("button6").vw.setWidth((int)((width)*(0.2)));
// Chains the buttons left to right: with scale 3 the gap is 15, so button2.left = button1.left +
// 216 + 15.
views.get("button2").vw.setLeft((int)(views.get("button1").vw.getLeft()+views.get("button1").vw.getWidth()+(scale)*(5)));
views.get("button3").vw.setLeft((int)(views.get("button2").vw.getLeft()+views.get("button2").vw.getWidth()+(scale)*(5)));
// The second row starts from button4, which keeps its scaled left, just as button1 anchors the
// first row.
views.get("button5").vw.setLeft((int)(views.get("button4").vw.getLeft()+views.get("button4").vw.getWidth()+(scale)*(5)));
views.get("button6").vw.setLeft((int)(views.get("button5").vw.getLeft()+views.get("button5").vw.getWidth()+(scale)*(5)));
views.get("counter").vw.setWidth((int)((width)*(0.3)));
views.get("boost").vw.setWidth((int)((width)*(0.3)));
// Flush right with no margin: with width 1080 the 324 px view sits at left 756.
views.get("counter").vw.setLeft((int)(0+(width)*(1.0)-views.get("counter").vw.getWidth()));
views.get("boost").vw.setLeft((int)(0+(width)*(1.0)-views.get("boost").vw.getWidth()));
}
}
