/*
 * Holds a page's search, filter and sort settings and turns the current selections into request
 * values. The only setter is setSelected on ValueModel, so apart from selections the state is
 * filled only by deserialisation. getKeyValueTypeFilter and getSelectedSort both read those
 * selected flags. deepClone gives a copy whose selections can change without touching this
 * instance.
 */
package me.twig.twigme.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A page's search bar, filters and sort options (JSON searchAndFilter: search, filter, sort).
 */
public class SearchFilterSortModel {
    private SearchModel search;
    private List<FilterModel> filter;
    private List<ValueModel> sort;

    /**
     * The getter names differ from the field names search, filter and sort, and Gson matches JSON
     * keys to the field names.
     */
    public SearchModel getSearchModel() { return search; }
    public List<FilterModel> getFilterModel() { return filter; }
    public List<ValueModel> getSortModel() { return sort; }

    /**
     * The selected filter values as JSON, e.g. {"status":["Active","Delayed"]}; filters with no
     * selected value are left out, and null is returned when nothing is selected.
     */
    public String getKeyValueTypeFilter() {
        if (filter == null)
            return null;
        JsonObject selected = new JsonObject();
        for (FilterModel filterModel : filter) {
            // Null entries and filters without a values list are skipped rather than failing.
            if (filterModel == null || filterModel.getValues() == null)
                continue;
            JsonArray values = new JsonArray();
            for (ValueModel valueModel : filterModel.getValues()) {
                if (valueModel != null && valueModel.isSelected())
                    values.add(valueModel.getValue());
            }
            // A filter with nothing selected adds no key at all, rather than an empty array.
            if (values.size() > 0)
                selected.add(filterModel.getKey(), values);
        }
        // Example: status with Active selected and Delayed not, plus type with nothing selected,
        // gives {"status":["Active"]}. An empty object becomes null rather than {}.
        return selected.size() > 0 ? selected.toString() : null;
    }

    /**
     * The value of the first selected sort option, or null when none is selected.
     */
    public String getSelectedSort() {
        if (sort != null) {
            // Only the first selected entry counts; any later selected option is ignored.
            for (ValueModel valueModel : sort) {
                if (valueModel != null && valueModel.isSelected())
                    return valueModel.getValue();
            }
        }
        return null;
    }

    /**
     * A separate copy (through Gson), so changing its selections leaves this one as it is.
     */
    public SearchFilterSortModel deepClone() {
        // The JSON round trip also copies the nested lists and ValueModel objects, so calling
        // setSelected on the copy never reaches this instance. Each call costs a full
        // serialisation and parse.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), SearchFilterSortModel.class);
    }

    /**
     * The search bar: the request that runs a search, its hint and default text, and whether
     * the search filters the shown cards in the app instead.
     */
    public static class SearchModel {
        private String url;
        private String method;
        private String jsondata;
        private String hint;
        private String defaultText;
        private boolean inAppSearch;

        public String getUrl() { return url; }
        public String getMethod() { return method; }
        public String getJsondata() { return jsondata; }
        public String getHint() { return hint; }
        public String getDefaultText() { return defaultText; }
        public boolean isInAppSearch() { return inAppSearch; }
    }

    /**
     * One filter: the key sent to the server, its title and its values.
     */
    public static class FilterModel {
        private String key;
        private String title;
        /**
         * values may be null; getKeyValueTypeFilter then skips this filter.
         */
        private List<ValueModel> values;

        public String getKey() { return key; }
        public String getTitle() { return title; }
        public List<ValueModel> getValues() { return values; }
    }

    /**
     * One choice of a filter or sort.
     */
    public static class ValueModel {
        private String label;
        private String value;
        /**
         * selected is the only state that can change after loading, and both getKeyValueTypeFilter
         * and getSelectedSort read it.
         */
        private boolean selected;

        public String getLabel() { return label; }
        public String getValue() { return value; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }
}
