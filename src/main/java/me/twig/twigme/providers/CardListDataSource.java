/*
 * Holds one list page's data in public fields. actions are page-level and separate from each
 * card's own actions, and every field stays null until set.
 */
package me.twig.twigme.providers;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.SearchFilterSortModel;

/**
 * The "data" of a list-format page: page actions, cards, server tabs, theme and search settings.
 */
public class CardListDataSource {
    public List<InputWidgetDataSource> actions;
    public List<CardModel> elements;
    public ArrayList<HorizontalTopFilterModel> horizontalFilterArr;
    public CustomThemeModel custom_theme;
    public SearchFilterSortModel searchAndFilter;
}
