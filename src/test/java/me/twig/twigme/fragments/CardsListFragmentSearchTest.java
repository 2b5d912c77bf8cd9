/*
 * Tests the search paths of a cards page against the test server: in-app search filtering cards
 * locally, remote search sending searchQuery requests, the filter and sort dialog combining
 * filter, sort and query into one request, and the dashboard's menu search. Typing goes through
 * the txt_search field, and the main looper is idled past the typing delay so the delayed search
 * runs before the assertions. Results are read back as card titles and toast texts. Request counts
 * on the server show whether a search stayed local or went out.
 */
package me.twig.twigme.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.R;
import me.twig.twigme.helpers.FilterSortDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search bar of a page (in-app and remote), the filter and sort dialog, and the dashboard's global search. */
public class CardsListFragmentSearchTest extends AppTestCase {

    /**
     * Looks the id up in the view of whatever fragment page() returns at the time of the call, so
     * after navigation it finds the new page's views.
     */
    private View view(int id) {
        return page().getView().findViewById(id);
    }

    /** Types the text, then lets the 1 s typing delay pass. */
    private void type(String text) {
        ((TextView) view(R.id.txt_search)).setText(text);
        // Runs main-looper work due within 1.1 s, just past the 1 s delay, so the search posted by
        // setText has fired by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits until the page has a view and shows Riverside Mall, then settles, so the returned
     * titles are the full unsearched list used as a baseline.
     */
    private List<String> openMyProjects() {
        tapCard("My Projects");
        waitFor(() -> page().getView() != null && cardTitles().contains("Riverside Mall"));
        settle();
        return cardTitles();
    }

    /** Clicks the view showing exactly this text under root. */
    private static boolean click(View root, String text) {
        // Depth-first; the first match is clicked and the search stops, so with duplicate texts
        // only the earliest in child order is clicked.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return true;
        }
        // A leaf that is not a ViewGroup fails the condition at once and yields no iterations.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            if (click(((ViewGroup) root).getChildAt(i), text))
                return true;
        return false;
    }

    @Test
    public void inAppSearchMatchesCardTextAndEmptyingRestores() {
        launch();
        List<String> home = cardTitles();
        type("zzz");
        // A query with no match still toasts and leaves the list empty rather than keeping the old
        // cards.
        assertEquals("No search result found", toast());
        assertEquals(0, cardTitles().size());
        type("BOARD"); // title, any case
        assertEquals("1 search result found", toast());
        assertEquals(asList("Task board"), cardTitles());
        type("in order"); // subtitle
        assertEquals(asList("Timeline"), cardTitles());
        type("open my"); // content
        assertEquals("2 search results found", toast());
        assertEquals(asList("My Projects", "My Tasks"), cardTitles());
        type("deals"); // label title
        assertEquals(asList("My Tasks"), cardTitles());

        // quick typing: only the text left after the delay is searched
        int toasts = ShadowToast.shownToastCount();
        ((TextView) view(R.id.txt_search)).setText("zz");
        type("pitch");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(asList("Pitches"), cardTitles());

        type("");
        assertEquals(home, cardTitles());
        // In-app search filters the cards already loaded, so no search request reaches the home
        // endpoint.
        assertEquals(0, server.requestCount("/api/home?searchQuery"));
    }

    @Test
    public void remoteSearchNeedsTwoCharactersAndEmptyingRestores() {
        launch();
        List<String> active = openMyProjects();
        // " l " trims to one character, below the two needed, so no request goes out and the list
        // is unchanged even after settling.
        type(" l ");
        settle();
        assertEquals(0, server.requestCount("/api/projects?searchQuery"));
        assertEquals(active, cardTitles());

        // the completed project shows: the server searched
        type("lake");
        waitFor(() -> cardTitles().contains("Lakeview School"));
        assertEquals(asList("Lakeview School"), cardTitles());
        assertEquals(1, server.requestCount("/api/projects?searchQuery=lake"));

        type("");
        assertEquals(active, cardTitles());

        // With the server gone the search fails with the no-internet toast and the previous list
        // stays in place.
        server.stop();
        type("zz");
        waitFor(() -> activity.getString(R.string.no_internet_connection_message).equals(toast()));
        assertEquals(active, cardTitles());
    }

    @Test
    public void filterButtonOnlyWithAFilterAndApplySearchesWithFilterSortAndQuery() throws Exception {
        launch();
        assertEquals(View.GONE, view(R.id.btnFilterAndSort).getVisibility());
        openMyProjects();
        assertEquals(View.VISIBLE, view(R.id.btnFilterAndSort).getVisibility());

        ((TextView) view(R.id.txt_search)).setText("l"); // too short to search by itself
        view(R.id.btnFilterAndSort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FilterSortDialog);
        View root = dialog.getWindow().getDecorView();
        assertTrue(click(root, "Active") && click(root, "Title") && click(root, "Apply"));

        // The filter is sent as URL-encoded JSON next to the sort key and the query, all in one
        // request.
        String url = "/api/projects?fns_filter=" + URLEncoder.encode("{\"status\":[\"Active\"]}", "UTF-8")
                + "&fns_sort=title&searchQuery=l";
        waitFor(() -> server.requestCount(url) == 1);
        settle();
        // Active only (no Lakeview School, no delayed Oak Street Clinic), "l" in the title, by title
        assertEquals(asList("City Library", "Riverside Mall"), cardTitles());
    }

    @Test
    public void globalSearchFromTheDashboardReplacesTheList() {
        launch();
        MenuItem search = menu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("plan", true);
        waitFor(() -> cardTitles().contains("Wiring plan"));
        assertEquals(asList("Draw floor plan", "Wiring plan"), cardTitles());
    }

    @Test
    public void emptyingInAppSearchOnATabPageRestoresTheTab() {
        launch();
        String card = "{\"cardType\":\"textcard\",\"title\":\"%s\"}";
        // The second group carries inAppSearch; the page shows its cards, Alpha and Beta, and
        // emptying the search must bring back that group, not the first.
        String json = "{\"data\":{\"elements\":[{\"elements\":[" + String.format(card, "Other") + "]},{\"elements\":["
                + String.format(card, "Alpha") + "," + String.format(card, "Beta")
                + "],\"searchAndFilter\":{\"search\":{\"inAppSearch\":true}}}]}}";
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CardsListFragment.createInstance(json, false, false, 1)).commitNow();
        assertEquals(asList("Alpha", "Beta"), cardTitles());

        type("alp");
        assertEquals(asList("Alpha"), cardTitles());
        type("");
        assertEquals(asList("Alpha", "Beta"), cardTitles());
    }
}
