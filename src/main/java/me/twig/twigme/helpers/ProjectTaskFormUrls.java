/*
 * Wraps one list of page requests, the argument type that OfflineStoreProjectTaskForm takes. The
 * list is stored as given, not copied.
 */
package me.twig.twigme.helpers;

import java.util.ArrayList;

/**
 * The list of project pages handed to OfflineStoreProjectTaskForm.
 */
public class ProjectTaskFormUrls {
    private ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetails;

    public ProjectTaskFormUrls(ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetails) {
        this.projectTaskFormUrlDetails = projectTaskFormUrlDetails;
    }

    public ArrayList<ProjectTaskFormUrlDetails> getProjectTaskFormUrlDetails() {
        return projectTaskFormUrlDetails;
    }
}
