/*
 * Holds one tab of a filter row: label is shown, value identifies the tab, and url, method and
 * jsonData together describe the request that fills it.
 */
package me.twig.twigme.models;

/**
 * One tab of the horizontal filter row: its label, value and the request that loads it.
 */
public class HorizontalTopFilterModel {
    private String label;
    private String value;
    private String url;
    private String method;
    /**
     * jsonData is kept as raw text and is not parsed here; every field is null until set.
     */
    private String jsonData;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
