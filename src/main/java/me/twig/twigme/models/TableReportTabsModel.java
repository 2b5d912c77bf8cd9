/*
 * The outer class holds no state and only groups TableReportTab. That class has three fields with
 * getters only, which together give the request for one tab's table.
 */
package me.twig.twigme.models;

/**
 * Tabs of a table report; each TableReportTab names the request that fetches its table.
 */
public class TableReportTabsModel {

    /**
     * One report tab: the request (url, method, jsondata) that returns its TableModal.
     */
    public static class TableReportTab {
        private String url;
        private String method;
        private String jsondata;

        public String getUrl() { return url; }
        public String getMethod() { return method; }
        public String getJsondata() { return jsondata; }
    }
}
