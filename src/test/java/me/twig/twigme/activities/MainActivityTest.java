/*
 * Follows two user paths through MainActivity against the local server. The first goes from the
 * home page into My Projects and back. The second leaves a page on a non-default tab, opens a
 * card, and checks that Back restores that page, its selected tab and its menu without any new
 * request. Both tests rely on AppTestCase's launch, waitFor and settle to let the server's answers
 * arrive.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.api.Constants;

import org.junit.Test;

/** The start: the home page from the server, and a card that opens the next page. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void homePageThenMyProjectsWithItsTabs() {
        launch();
        // "New" and "Config settings" go to the top bar in business mode
        assertEquals(Arrays.asList("My Projects", "My Tasks", "Pitches", "Timeline", "Task board"), cardTitles());
        assertEquals(Constants.HOME_URL, MainActivity.getCurrentUrl());
        // The home page counts as the app's dashboard.
        assertTrue(activity.isDashBoardOfApp());

        tapCard("My Projects");
        waitFor(() -> page() != null && page().getView() != null && cardTitles().contains("Riverside Mall"));
        // Active is selected first.
        assertEquals(Arrays.asList("[Active]", "Completed"), tabs());
        assertEquals(Arrays.asList("Riverside Mall", "Harbor Bridge", "Oak Street Clinic", "Sunset Apartments", "City Library", "More"), cardTitles());
        assertEquals(Constants.BASE_URL + "/api/projects", MainActivity.getCurrentUrl());

        // Back from the first page leads to the home page again.
        activity.onBackPressed();
        waitFor(() -> activity.isDashBoardOfApp());
        assertEquals(Constants.HOME_URL, MainActivity.getCurrentUrl());
    }

    @Test
    public void backShowsThePreviousPageAsItWasLeft() {
        launch();
        tapCard("My Projects");
        waitFor(() -> cardTitles().contains("Riverside Mall"));
        tapTab("Completed");
        waitFor(() -> cardTitles().equals(Arrays.asList("Lakeview School")));
        // Lets the tab fetch finish, so its answer cannot arrive after the next page opens.
        settle();
        tapCard("Lakeview School");
        waitFor(() -> cardTitles().contains("Landscape sketch"));
        settle();
        // Taken after settle, so any request caused by Back would raise this count.
        int requests = server.requestCount("/");

        activity.onBackPressed();
        settle();
        assertEquals(Arrays.asList("Active", "[Completed]"), tabs());
        assertEquals(Arrays.asList("Lakeview School"), cardTitles());
        assertEquals(Constants.BASE_URL + "/api/projects", MainActivity.getCurrentUrl());
        assertEquals(Arrays.asList("Notifications"), menuTitles());
        // An unchanged count shows that the previous page was restored from what it held, not
        // fetched again.
        assertEquals(requests, server.requestCount("/"));
    }
}
