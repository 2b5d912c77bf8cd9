/*
 * Holds three boolean page-theme switches; any switch never set stays false, Java's default for
 * boolean, so a page shows the plain layout unless told otherwise.
 */
package me.twig.twigme.models;

/**
 * Page theme flags sent by the server (JSON custom_theme).
 */
public class CustomThemeModel {
    private boolean flat;
    private boolean showBorder;
    private boolean timeLineView;

    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isShowBorder() { return showBorder; }
    public void setShowBorder(boolean showBorder) { this.showBorder = showBorder; }
    public boolean isTimeLineView() { return timeLineView; }
    public void setTimeLineView(boolean timeLineView) { this.timeLineView = timeLineView; }
}
