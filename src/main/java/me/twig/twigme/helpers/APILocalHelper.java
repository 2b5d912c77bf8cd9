/*
 * Plain holder of per-call API options with no logic of its own, only getters and setters over
 * package-private fields. Every field is set on its own, and nothing in this class ties one field
 * to another. Most defaults are false, 0 or null. The exceptions are showToastMessage and
 * isWorkflowTaskSubmissionViewAndShowEditAction, which start true, so callers must switch those
 * off explicitly.
 */
package me.twig.twigme.helpers;

public class APILocalHelper {
    /**
     * Defaults to true: a fresh instance asks for toast messages unless setShowToastMessage(false)
     * is called.
     */
    boolean showToastMessage = true;
    boolean setOfflineConnectionTimeOut;
    String onClickUrl;
    String onClickId;
    boolean isWorkflowTaskView = false;
    /**
     * Defaults to 0 when never set, so an unset index cannot be told apart from the first
     * position.
     */
    int cardInTableIndex;
    boolean isWorkflowTaskSubmissionView = false;
    /**
     * Starts true even though isWorkflowTaskSubmissionView starts false, so the two must be set
     * together to mean anything combined.
     */
    boolean isWorkflowTaskSubmissionViewAndShowEditAction = true;
    boolean onRefreshRemoveTillTopAndThenRefresh = false;
    String horizontalFilterClickUrl;
    /**
     * Defaults to 0, which therefore cannot serve as a marker for "no id".
     */
    long uniqueId;


    public String getHorizontalFilterClickUrl() {
        return horizontalFilterClickUrl;
    }

    public void setHorizontalFilterClickUrl(String horizontalFilterClickUrl) {
        this.horizontalFilterClickUrl = horizontalFilterClickUrl;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isShowToastMessage() {
        return showToastMessage;
    }

    public void setShowToastMessage(boolean showToastMessage) {
        this.showToastMessage = showToastMessage;
    }

    public boolean isSetOfflineConnectionTimeOut() {
        return setOfflineConnectionTimeOut;
    }

    /**
     * The doubled "Set" comes from the field name itself starting with "set".
     */
    public void setSetOfflineConnectionTimeOut(boolean setOfflineConnectionTimeOut) {
        this.setOfflineConnectionTimeOut = setOfflineConnectionTimeOut;
    }

    public String getOnClickUrl() {
        return onClickUrl;
    }

    public void setOnClickUrl(String onClickUrl) {
        this.onClickUrl = onClickUrl;
    }

    public String getOnClickId() {
        return onClickId;
    }

    public void setOnClickId(String onClickId) {
        this.onClickId = onClickId;
    }

    public boolean isWorkflowTaskView() {
        return isWorkflowTaskView;
    }

    /**
     * Assigns the field without this because the parameter name differs from the field name.
     */
    public void setWorkflowTaskView(boolean workflowTaskView) {
        isWorkflowTaskView = workflowTaskView;
    }

    public int getCardInTableIndex() {
        return cardInTableIndex;
    }

    public void setCardInTableIndex(int cardInTableIndex) {
        this.cardInTableIndex = cardInTableIndex;
    }

    public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh) {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }

    public boolean isWorkflowTaskSubmissionView() {
        return isWorkflowTaskSubmissionView;
    }

    public void setWorkflowTaskSubmissionView(boolean workflowTaskSubmissionView) {
        isWorkflowTaskSubmissionView = workflowTaskSubmissionView;
    }

    public boolean isWorkflowTaskSubmissionViewAndShowEditAction() {
        return isWorkflowTaskSubmissionViewAndShowEditAction;
    }

    public void setWorkflowTaskSubmissionViewAndShowEditAction(boolean workflowTaskSubmissionViewAndShowEditAction) {
        isWorkflowTaskSubmissionViewAndShowEditAction = workflowTaskSubmissionViewAndShowEditAction;
    }
}
