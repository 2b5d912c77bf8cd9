/*
 * Holds only the title of one card label.
 */
package me.twig.twigme.models;

/**
 * One label shown on a card (JSON labels [{title}]).
 */
public class LabelsModel {
    private String title;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
