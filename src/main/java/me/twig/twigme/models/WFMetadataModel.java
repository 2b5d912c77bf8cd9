/*
 * Holds a card's workflow metadata once its JSON text is parsed: a Tags object with a task and an
 * estimate, plus a separate tagsObjectKey string.
 */
package me.twig.twigme.models;

/**
 * Workflow metadata of a timeline card (the JSON text in a card's wfMetaData).
 */
public class WFMetadataModel {
    private Tags tags;
    /**
     * tagsObjectKey is a plain string stored beside tags; nothing here links the two.
     */
    private String tagsObjectKey;

    public Tags getTags() { return tags; }
    public void setTags(Tags tags) { this.tags = tags; }
    public String getTagsObjectKey() { return tagsObjectKey; }
    public void setTagsObjectKey(String tagsObjectKey) { this.tagsObjectKey = tagsObjectKey; }

    /**
     * The task name and its estimate (e.g. "estimate::3d").
     */
    public static class Tags {
        private String task;
        /**
         * estimate is kept as raw text such as "estimate::3d", and nothing here parses it.
         */
        private String estimate;

        public String getTask() { return task; }
        public void setTask(String task) { this.task = task; }
        public String getEstimate() { return estimate; }
        public void setEstimate(String estimate) { this.estimate = estimate; }
    }
}
