/*
 * Describes one action button or card-tap action through getters and setters. title is also a
 * public field, so it can be set directly as well.
 */
package me.twig.twigme.providers;

/**
 * An action of a card or page: actionType (e.g. FETCH) run against actionUrl with method and
 * data. callOnCardClick "1" runs it on a card tap; visibility false keeps it off the buttons.
 */
public class InputWidgetDataSource {
    public String title;
    /**
     * actionType is plain text such as FETCH; nothing here checks it against a fixed set.
     */
    private String actionType;
    private String actionUrl;
    private String method;
    /**
     * data holds the request body as raw text. Utils.getOnClickProjectCardUrl passes it on
     * unchanged together with actionUrl and method.
     */
    private String data;
    /**
     * This is compared as text: Utils.getOnClickProjectCardUrl accepts only the exact string "1",
     * so null or any other text means no tap action.
     */
    private String callOnCardClick;
    /**
     * This starts true, unlike Java's default of false, so an action stays visible unless
     * something sets it false.
     */
    private boolean visibility = true;
    private String icon;
    private String pageContext;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    public String getActionUrl() { return actionUrl; }
    public void setActionUrl(String actionUrl) { this.actionUrl = actionUrl; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getCallOnCardClick() { return callOnCardClick; }
    public void setCallOnCardClick(String callOnCardClick) { this.callOnCardClick = callOnCardClick; }
    public boolean isVisibility() { return visibility; }
    public void setVisibility(boolean visibility) { this.visibility = visibility; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getPageContext() { return pageContext; }
    public void setPageContext(String pageContext) { this.pageContext = pageContext; }
}
