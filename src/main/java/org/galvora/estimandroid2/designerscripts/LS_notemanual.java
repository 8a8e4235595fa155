/*
 * Scales all views, then puts the b controls at the horizontal midpoint and places each label 5
 * scaled units to the right of its control. The level views copy the label positions, so the
 * labels must be placed first.
 */
package org.galvora.estimandroid2.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_notemanual{
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale){
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
// bplus and bminus start exactly at half the width, for example 540 when the width is 1080.
views.get("bplus").vw.setLeft((int)((width)*(0.5)));
views.get("bminus").vw.setLeft((int)((width)*(0.5)));
// label1 follows aplus, which keeps its scaled position, while label2 follows bplus as moved
// above.
views.get("label1").vw.setLeft((int)(views.get("aplus").vw.getLeft()+views.get("aplus").vw.getWidth()+(scale)*(5)));
views.get("label2").vw.setLeft((int)(views.get("bplus").vw.getLeft()+views.get("bplus").vw.getWidth()+(scale)*(5)));
// levela and levelb copy the label lefts set on the lines before.
views.get("levela").vw.setLeft((views.get("label1").vw.getLeft()));
views.get("levelb").vw.setLeft((views.get("label2").vw.getLeft()));
views.get("settingc").vw.setWidth((int)((width)*(0.6)));
views.get("settingd").vw.setWidth((int)((width)*(0.6)));
// The labels sit 5 units past the settings' right edges, after those widths are set to 60%.
views.get("clabel").vw.setLeft((int)(views.get("settingc").vw.getLeft()+views.get("settingc").vw.getWidth()+(scale)*(5)));
views.get("dlabel").vw.setLeft((int)(views.get("settingd").vw.getLeft()+views.get("settingd").vw.getWidth()+(scale)*(5)));
}
}
