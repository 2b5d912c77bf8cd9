/*
 * Drives full CardsListFragment pages of MainActivity against the local server. The tests cover
 * the toolbar menu, server-defined tabs with offline-first loading, the empty views for each tab,
 * the tabs and help popup of My Projects and My Tasks, and how workflow cards get their actions.
 * Answers for a tab's URL are placed in the offline cache with store, and tabUrl reads the URL a
 * tab will use, so a stored answer can differ from the network answer on purpose. Tests that
 * change static Constants restore them in finally. card, text and emptyViewShown read the current
 * page; find searches any view tree for exact text.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.CustomTextView;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.InputWidgetDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** CardsListFragment pages in MainActivity: page menu, server tabs, My Projects, My Tasks and the workflow views. */
public class CardsListFragmentPagesTest extends AppTestCase {
    /**
     * The Open tab's cards from the server, ending with the "More" next-page card.
     */
    private static final List<String> OPEN_TASKS = Arrays.asList("Survey the site", "Draw floor plan", "Order materials", "Pour foundation", "Client walkthrough", "More");
    /**
     * Prompt shown in the activity's coordinator layout when the network answer differs from the
     * stored answer on screen.
     */
    private static final String RELOAD = "Newer data is available. Reload?";
    /**
     * Query fragment that workflow card URLs carry when they open a form submission.
     */
    private static final String SUBMISSION = "isWorkFlowTasksFormSubmissionFromAppView=true";
    /**
     * Added after SUBMISSION on cards that open their submission without an action.
     */
    private static final String NO_ACTION = "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true";

    @Test
    public void pageMenuRunsActionsAndShowsSearchOnlyOnDashboard() {
        launch();
        // Search is in the menu only on the dashboard.
        assertEquals(Arrays.asList("Search", "Notifications", "Refresh", "New", "Config settings"), menuTitles());
        // In business mode New and Config settings are toolbar items, not cards.
        assertFalse(cardTitles().contains("New") || cardTitles().contains("Config settings"));

        tapMenu("Refresh"); // the page action opens its URL (the home page) as a new page
        waitFor(() -> !activity.isDashBoardOfApp() && cardTitles().contains("Timeline"));
        settle();
        // Search is gone once the page is not the dashboard.
        assertEquals(Arrays.asList("Notifications", "Refresh", "New", "Config settings"), menuTitles());

        tapMenu("New"); // the card's own action: its POST without the workflow marker, so every form in server order
        waitFor(() -> cardTitles().contains("Notes"));
        // Every form the server sends, in the server's order, is shown here; compare the workflow
        // task view, which keeps only entry and exit.
        assertEquals(Arrays.asList("Site photos", "EXIT Review", "Notes", "ENTRY Checklist"), cardTitles());
    }

    @Test
    public void topBarFollowsConfigAndOutsideBusinessModeCardsKeepTheirPlaceAndActions() {
        // Static settings shared by the whole run, saved so that finally can restore them.
        boolean qr = Constants.SHOW_QR_ON_MENU, notifications = Constants.NOTIFICATION_ON_TOP_BAR, business = Constants.IS_WORKFLOW_TYPE_BUSINESS;
        Constants.SHOW_QR_ON_MENU = true;
        Constants.NOTIFICATION_ON_TOP_BAR = false;
        Constants.IS_WORKFLOW_TYPE_BUSINESS = false;
        try {
            launch();
            // Scan QR appears, and Notifications is not on the top bar.
            assertEquals(Arrays.asList("Search", "Scan QR", "Refresh", "New", "Config settings"), menuTitles());
            // Outside business mode New and Config settings stay as cards at the end of the home
            // page.
            assertEquals(Arrays.asList("My Projects", "My Tasks", "Pitches", "Timeline", "Task board", "New", "Config settings"), cardTitles());

            open("Timeline", "Survey the site");
            InputWidgetDataSource own = card("Survey the site").getInputWidgetDataSources()[0];
            // Outside business mode the card keeps its server action URL, and the action stays
            // visible; in business mode the Timeline test sees the URL rewritten and the action
            // hidden.
            assertEquals("/api/workflow/tasks", own.getActionUrl());
            assertTrue(own.isVisibility());
        } finally {
            Constants.SHOW_QR_ON_MENU = qr;
            Constants.NOTIFICATION_ON_TOP_BAR = notifications;
            Constants.IS_WORKFLOW_TYPE_BUSINESS = business;
        }
    }

    @Test
    public void serverTabsLoadOfflineFirstDropAnswersOfLeftTabsAndOfferReload() {
        launch();
        open("Task board", "Survey the site");
        assertEquals(Arrays.asList("[Open]", "Upcoming", "Completed"), tabs());
        // The first tab is selected and shows its network answer.
        assertEquals(OPEN_TASKS, cardTitles());

        // Upcoming is left before its answer is handled: back on Open (stored answer = network answer) nothing else shows
        tapTab("Upcoming");
        tapTab("Open");
        settle();
        assertEquals(OPEN_TASKS, cardTitles());
        // The stored answer equals the network answer, so no reload prompt is shown.
        assertNull(find(activity.getCoordinatorLayout(), RELOAD));

        // A stored answer that differs from the server's Completed tab, so the reload prompt must
        // appear.
        store(tabUrl("Completed"), "{\"data\":{\"elements\":[{\"cardType\":\"textcard\",\"title\":\"Stored task\"}]}}");
        tapTab("Completed");
        // The stored answer is on screen before any idle, which shows the tab reads the cache
        // first.
        assertEquals(Arrays.asList("Stored task"), cardTitles()); // at once
        waitFor(() -> find(activity.getCoordinatorLayout(), RELOAD) != null);
        // The network answer does not replace the list by itself; it waits for the user.
        assertEquals(Arrays.asList("Stored task"), cardTitles());
        find(activity.getCoordinatorLayout(), "OK").performClick();
        // Confirming shows the network cards at once, without another fetch.
        assertEquals(Arrays.asList("Paint exterior", "Final handover"), cardTitles());
    }

    @Test
    public void serverTabFailureShowsNoInternetViewOrTheStoredAnswerInOfflineMode() {
        launch();
        open("Task board", "Survey the site");
        settle();
        // With the server gone, every fetch from now on fails.
        server.stop();

        tapTab("Upcoming"); // never fetched
        waitFor(() -> emptyViewShown());
        // A tab with nothing stored shows the no-connection empty view.
        assertEquals("No internet connection", text(R.id.no_results_pri_text));
        assertEquals("Please connect to the internet and swipe down to refresh the screen", text(R.id.no_results_sec_text));

        tapTab("Open"); // stored when first loaded
        // A tab with a stored answer shows it at once instead of the empty view.
        assertFalse(emptyViewShown());
        assertEquals(OPEN_TASKS, cardTitles());
        waitFor(() -> find(activity.getCoordinatorLayout(), "You are offline: showing saved data") != null);
        // The offline notice leaves the stored cards in place.
        assertEquals(OPEN_TASKS, cardTitles());
    }

    @Test
    public void myProjectsTabsComeFromThePageUrlWithUserContextAndHaveEmptyTextsPerTab() {
        launch();
        // stored empty answers under the URLs the tabs must use: the page URL + status filter + user context
        String projects = Constants.BASE_URL + "/api/projects?filter=%7B%22status%22%3A%5B%22", users = "%22%5D%7D&users=%7B%7D";
        store(projects + "Active%22%2C%22Active+%28Delayed%29" + users, "{\"data\":{\"elements\":[]}}");
        store(projects + "Completed" + users, "{\"data\":{\"elements\":[]}}");

        tapCard("My Projects");
        // The empty stored answers give each tab an empty list, so the empty view appears.
        waitFor(() -> !activity.isDashBoardOfApp() && page().getView() != null && emptyViewShown());
        assertEquals(Arrays.asList("[Active]", "Completed"), tabs());
        assertEquals("No projects found", text(R.id.no_results_pri_text));
        // The main empty text is shared; the secondary text is specific to the tab.
        assertEquals("No active projects", text(R.id.no_results_sec_text));

        tapTab("Completed");
        assertTrue(emptyViewShown());
        // The secondary text changes with the tab, with no wait needed because the stored answer
        // is read at once.
        assertEquals("No completed projects", text(R.id.no_results_sec_text));
    }

    @Test
    public void myTasksGetDealOrPitchTabsFromThePageFilterAndTheHelpPopupOnFirstLoad() {
        launch();
        open("My Tasks", "Survey the site");
        // My Tasks shows the four deal tabs, with Open selected.
        assertEquals(Arrays.asList("[Open]", "On Hold", "Rejected", "Accepted"), tabs());
        assertEquals(OPEN_TASKS, cardTitles()); // the page's Deals filter stays: no Pitch task
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof CustomInformationDialog && help.isShowing());
        // The popup's text is found anywhere in the dialog's view tree.
        assertNotNull(find(help.getWindow().getDecorView(), "Tap a task to open its forms.\nFinished tasks are under Accepted."));

        tapTab("Rejected"); // no Deals task was skipped
        waitFor(() -> emptyViewShown());
        assertEquals("No rejected tasks", text(R.id.no_results_sec_text));
        // Only one dialog has been shown in the whole test, so changing tabs does not show the
        // help again.
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // not again for a tab

        activity.onBackPressed();
        waitFor(() -> activity.isDashBoardOfApp() && cardTitles().contains("Pitches"));
        open("Pitches", "Pitch deck");
        // The Pitches page gets the pitch tab set instead.
        assertEquals(Arrays.asList("[Feedback Pending]", "Feedback Given"), tabs());
    }

    @Test
    public void taskBoardUpcomingCardsHaveNoActionsAndCompletedCardsOpenTheirSubmission() {
        launch();
        open("Task board", "Survey the site");
        tapTab("Upcoming");
        waitFor(() -> cardTitles().contains("Landscape sketch"));
        // Upcoming task cards carry no actions at all.
        assertNull(card("Landscape sketch").getInputWidgetDataSources());

        tapTab("Completed");
        waitFor(() -> cardTitles().contains("Final handover"));
        InputWidgetDataSource[] done = card("Paint exterior").getInputWidgetDataSources();
        assertEquals(1, done.length);
        // The Completed card's single action opens its submission: WORKFLOW_GET_CARD, then the
        // card id 108, then the submission marker. Only the prefix is checked.
        assertTrue(done[0].getActionUrl().startsWith(Constants.WORKFLOW_GET_CARD + "108" + SUBMISSION));
        // The action runs on a card tap with GET and is not shown as a button.
        assertTrue("GET".equals(done[0].getMethod()) && "1".equals(done[0].getCallOnCardClick()) && !done[0].isVisibility());
        // Card 111 also gets the without-action marker, and its URL is checked exactly.
        assertEquals(Constants.WORKFLOW_GET_CARD + "111" + SUBMISSION + NO_ACTION, card("Final handover").getInputWidgetDataSources()[0].getActionUrl());

        open("Final handover", "Submitted: Final handover"); // the server sends Edit, Delete and Share
        // The submission opened from Task board has no actions left.
        assertNull(card("Submitted: Final handover").getInputWidgetDataSources());
    }

    @Test
    public void submissionViewKeepsOnlyEditAndTurnsExpandCollapseOff() {
        launch();
        open("Task board", "Survey the site");
        // a stored tab answer (shown at once, without a search box) is built once, so 108 gets no without-action flag
        store(tabUrl("Completed"), "{\"data\":{\"elements\":[{\"cardId\":108,\"cardType\":\"textcard\",\"title\":\"Paint exterior\"}]}}");
        tapTab("Completed");
        open("Paint exterior", "Submitted: Paint exterior");
        CardModel submission = card("Submitted: Paint exterior"); // the server sends Edit, Delete, Share and expand/collapse on
        // Of the actions the server sends, only Edit is kept.
        assertEquals(1, submission.getInputWidgetDataSources().length);
        assertEquals("Edit", submission.getInputWidgetDataSources()[0].getTitle());
        // Expand and collapse is turned off, although the server sends it on.
        assertFalse(submission.isExpandCollapseType());
    }

    @Test
    public void timelineTaskOpensTheWorkflowTaskViewWithOnlyEntryFirstAndExitLast() {
        launch();
        open("Timeline", "Survey the site");
        InputWidgetDataSource[] actions = card("Survey the site").getInputWidgetDataSources();
        assertEquals(1, actions.length);
        // In business mode the timeline card's one action is rewritten to the workflow task view.
        assertEquals(Constants.WORKFLOW_VIEW_TASKS + "isWorkFlowTasksView=true", actions[0].getActionUrl());
        // It is a hidden POST that runs on a card tap.
        assertTrue("POST".equals(actions[0].getMethod()) && "1".equals(actions[0].getCallOnCardClick()) && !actions[0].isVisibility());
        // The action's data carries the task's tags.
        assertEquals("{\"tagsKey\":\"Design,3d\"}", actions[0].getData());

        open("Survey the site", "ENTRY Checklist"); // the server sends Site photos, EXIT Review, Notes, ENTRY Checklist
        // Only the ENTRY form, first, and the EXIT form, last, are kept; Notes and Site photos are
        // dropped.
        assertEquals(Arrays.asList("ENTRY Checklist", "EXIT Review"), cardTitles());
    }

    private void open(String card, String shownOnNextPage) {
        // Waits for a card title known to be on the next page, because the page swap and its fetch
        // are asynchronous.
        tapCard(card);
        waitFor(() -> cardTitles().contains(shownOnNextPage));
    }

    private CardModel card(String title) {
        // Returns the first card with that title, and fails if none is in the adapter.
        CardAdapter adapter = (CardAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).getTitle()))
                return adapter.getItem(i);
        throw new AssertionError("no card " + title);
    }

    private String tabUrl(String label) {
        // Reads the URL from the tab view's filter model, so stored answers go under exactly the
        // URL the tab will request.
        ViewGroup row = (ViewGroup) page().getView().findViewById(R.id.hScrollFilterLayout);
        for (int i = 0; i < row.getChildCount(); i++)
            if (((TextView) row.getChildAt(i)).getText().toString().equals(label))
                return ((CustomTextView) row.getChildAt(i)).getHorizontalTopFilterModel().getUrl();
        throw new AssertionError("no tab " + label);
    }

    /** Stores an answer in the app's offline cache, as the app does for each answer it fetched. */
    private void store(String url, String json) {
        // Opens a connection, writes one GET entry for the URL, and closes it again, so the app's
        // own reads see the entry.
        OfflineDbHelper db = new OfflineDbHelper(activity);
        db.open();
        db.createEntry(url, "GET", null, json);
        db.close();
    }

    private boolean emptyViewShown() {
        // The empty-results layout is visible only when the page shows no cards.
        return page().getView().findViewById(R.id.layNoResultFound).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private static TextView find(View view, String text) {
        // Searches depth-first and returns the first TextView whose whole text equals the target,
        // or null if none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
