/*
 * Holds the three parts of one search request; jsondata is raw text, and any field left unset is
 * null.
 */
package me.twig.twigme.models;

/**
 * A search to run: the request (url, method, jsondata) that fetches its results.
 */
public class SearchSuggestionModel {
    private String url;
    private String method;
    private String jsondata;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getJsondata() { return jsondata; }
    public void setJsondata(String jsondata) { this.jsondata = jsondata; }
}
