/*
 * Holds data used in two ways: the fetch state of a single cached project row, or the counts
 * summed across all rows of one project.
 */
package me.twig.twigme.models;

/**
 * Fetch progress of one cached project row, and the per-project totals summed from those rows.
 */
public class ProjectProgressFetchedModel {
    private String projectId;
    /**
     * This is an int here, while SyncDataModel keeps a field of the same name as a String, so
     * values moved between the two need converting.
     */
    private int isResponseFetched;
    private int tasksCount;
    /**
     * total and fetched start at 0, and nothing here keeps fetched at or below total.
     */
    private int total;
    private int fetched;
    private String apiContext;

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public int getIsResponseFetched() { return isResponseFetched; }
    public void setIsResponseFetched(int isResponseFetched) { this.isResponseFetched = isResponseFetched; }
    public int getTasksCount() { return tasksCount; }
    public void setTasksCount(int tasksCount) { this.tasksCount = tasksCount; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getFetched() { return fetched; }
    public void setFetched(int fetched) { this.fetched = fetched; }
    public String getApiContext() { return apiContext; }
    public void setApiContext(String apiContext) { this.apiContext = apiContext; }
}
