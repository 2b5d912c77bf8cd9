/*
 * Holds a pager-format response in two levels: Data holds the tab pages, and each Page carries its
 * own cards and SearchFilterSortModel.
 */
package me.twig.twigme.providers;

import java.util.LinkedList;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;

/**
 * A page response in pager format: {"data": {"elements": [tab page, ...]}}, each tab page with
 * its own cards and search settings.
 */
public class ApiResponseCardPagerSource {
    public Data data;

    /**
     * The tab pages.
     */
    public static class Data {
        public Page[] elements;
    }

    /**
     * One tab page: its cards and its search, filter and sort settings.
     */
    public static class Page {
        /**
         * Data and Page both name a field elements, but here it holds cards, while in Data it
         * holds pages.
         */
        public LinkedList<CardModel> elements;
        public SearchFilterSortModel searchAndFilter;

        public SearchFilterSortModel getSearchAndFilter() { return searchAndFilter; }
    }
}
