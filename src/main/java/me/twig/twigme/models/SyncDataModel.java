/*
 * Mirrors one row of an offline request table: either a card interaction waiting to be sent or a
 * project URL whose response is to be cached. The id, the timestamps and the retry counter
 * describe the row itself, while url, method and jsonData rebuild the request. The project fields
 * tie a cached row back to its project.
 */
package me.twig.twigme.models;

/**
 * One stored offline request row: a pending card interaction, or a project URL to cache.
 */
public class SyncDataModel {
    /**
     * id is the row's own key and stays 0 until set.
     */
    private int id;
    private String cardId;
    private String url;
    private String method;
    private String jsonData;
    private int syncStatus;
    /**
     * The retry count is a plain int; nothing here caps it or resets it.
     */
    private int syncRetryCount;
    /**
     * Dates are held as long milliseconds, the form Utils.parseDateTime returns for the tables'
     * date text. A 0 there means the text did not parse.
     */
    private long created_at;
    private long updated_at;
    private String pageContext;
    /**
     * This is a String here but an int in ProjectProgressFetchedModel, so values moved between the
     * two need converting.
     */
    private String isResponseFetched;
    /**
     * offlineTableRowId is a String and is separate from the int id above.
     */
    private String offlineTableRowId;
    private String projectId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getCardId() { return cardId; }
    public void setCardId(String cardId) { this.cardId = cardId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }
    public int getSyncRetryCount() { return syncRetryCount; }
    public void setSyncRetryCount(int syncRetryCount) { this.syncRetryCount = syncRetryCount; }
    public long getCreated_at() { return created_at; }
    public void setCreated_at(long created_at) { this.created_at = created_at; }
    public long getUpdated_at() { return updated_at; }
    public void setUpdated_at(long updated_at) { this.updated_at = updated_at; }
    public String getPageContext() { return pageContext; }
    public void setPageContext(String pageContext) { this.pageContext = pageContext; }
    public String getIsResponseFetched() { return isResponseFetched; }
    public void setIsResponseFetched(String isResponseFetched) { this.isResponseFetched = isResponseFetched; }
    public String getOfflineTableRowId() { return offlineTableRowId; }
    public void setOfflineTableRowId(String offlineTableRowId) { this.offlineTableRowId = offlineTableRowId; }
    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
}
