/*
 * Plain value holder describing one page request for the offline cache; only the URL can be
 * changed after construction.
 */
package me.twig.twigme.helpers;

/**
 * One project page to fetch and cache for offline use: request, page context and project id.
 */
public class ProjectTaskFormUrlDetails {
    private String url;
    private String method;
    /**
     * May be null; OfflineStoreProjectTaskForm queues a null body as an empty string.
     */
    private String jsonData;
    private String context;
    private String projectId;

    public ProjectTaskFormUrlDetails(String url, String method, String jsonData, String context, String projectId) {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
        this.context = context;
        this.projectId = projectId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getContext() {
        return context;
    }

    public String getProjectId() {
        return projectId;
    }
}
