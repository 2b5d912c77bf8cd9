/*
 * Holds one list-format page response in public fields; saveOffline stays false when never set.
 */
package me.twig.twigme.providers;

/**
 * A page response in list format: {"data": {...}, "saveOffline": bool, "bgimgurl": "..."}.
 */
public class ApiResponseCardListSource {
    public CardListDataSource data;
    public boolean saveOffline;
    public String bgimgurl;
}
