/*
 * Drives the app under Robolectric against the local backend to check two kinds of offline
 * storage. The first two tests open My Projects, poll until the toolbar shows the cached share,
 * and then stop the server or change the fetch table with raw SQL to see what the app reads back.
 * The third test seeds interaction records for task cards, reopens My Tasks, and checks which
 * cards lose their actions and that the stored card values are rewritten. `percent()`, `queue()`
 * and `card()` only read state, so each can be called inside `waitFor` conditions.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.models.CardModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** In the app: My Projects caches its projects for offline use; task cards keep offline interaction records. */
public class ProjectCachingTest extends AppTestCase {
    /**
     * Writable handle used for direct SQL, so tests can reset fetch flags and card values without
     * going through the app.
     */
    private final SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    private String percent() {
        return activity.getToolbarHeaderView().getTxtToolBarProgressPercentage().getText().toString();
    }

    /**
     * Each call builds and opens a fresh helper, so every poll sees the current table contents.
     */
    private OfflineStoreProjectTaskFormDbHelper queue() {
        return new OfflineStoreProjectTaskFormDbHelper(RuntimeEnvironment.getApplication()).open();
    }

    /**
     * Searches the current list adapter in order and returns the first card with that exact title;
     * a missing card fails the test with the title as the message.
     */
    private CardModel card(String title) {
        CardAdapter adapter = (CardAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).getTitle()))
                return adapter.getItem(i);
        throw new AssertionError(title);
    }

    @Test
    public void myProjectsCachesFiveProjectsThatThenOpenWithoutNetwork() {
        launch();
        tapCard("My Projects");
        waitFor(() -> percent().equals("100%"));
        // Five projects with four rows each (all, active, upcoming and completed) give the 20
        // rows.
        assertEquals(20, queue().getProjectFetchProgress("1, 2, 3, 4, 5, 6").size());
        StringBuilder counts = new StringBuilder();
        for (me.twig.twigme.models.ProjectProgressFetchedModel m : queue().getProjectFetchProgress("4"))
            counts.append(m.getApiContext()).append(m.getTasksCount()).append(' ');
        assertEquals("tasksAll2 tasksActive1 tasksUpcoming0 tasksCompleted1 ", counts.toString());

        // With the port closed, the project's task list below can only come from the cache.
        server.stop();
        tapCard("Riverside Mall");
        waitFor(() -> cardTitles().contains("Survey the site"));
        assertEquals(Arrays.asList("Survey the site", "Draw floor plan"), cardTitles());
    }

    @Test
    public void percentIsFetchedRowsOverAllRowsAndThePollEndsAtHundred() {
        launch();
        tapCard("My Projects");
        // Waiting for project 5's four rows makes sure the delete below removes a complete
        // project.
        waitFor(() -> cardTitles().contains("Riverside Mall") && queue().getNumberOfUnFetchEntries() == 0
                && queue().getProjectFetchProgress("5").size() == 4);
        server.stop();
        // project 5 leaves the queue, 9 of the other 16 rows are to be fetched again: 7 of 16
        queue().deleteProjectTaskFormEntriesExcept(new ArrayList<>(Arrays.asList("1", "2", "3", "4")));
        db.execSQL("UPDATE project_tasks_forms_fetch_table_name SET is_response_fetched = 0 WHERE id > 7");
        page().showNumberOfProjectsCachedPercentageOnTopBar();
        // Seven of 16 is 43.75%, so the bar shows the share truncated rather than rounded.
        waitFor(() -> percent().equals("43%"));
        db.execSQL("UPDATE project_tasks_forms_fetch_table_name SET is_response_fetched = 1");
        // Just over two seconds of main-looper time is enough for the poll to read the table
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("100%", percent());
        db.execSQL("UPDATE project_tasks_forms_fetch_table_name SET is_response_fetched = 0");
        // After 100% the poll has stopped, so clearing every flag no longer changes the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("100%", percent());
    }

    @Test
    public void taskCardsKeepARecordAndAPendingChangeHidesTheirActions() {
        launch();
        tapCard("My Tasks");
        waitFor(() -> cardTitles().contains("Client walkthrough"));
        OfflineDbHelper records = new OfflineDbHelper(RuntimeEnvironment.getApplication()).open();
        for (String id : new String[]{"101", "105", "106"})
            assertEquals(id.equals("106") ? 0 : 1, records.checkEntryAlreadyExists("table_card_interaction_offline_table", null, null, null, id));
        records.setOfflineCardInteractionData("101", "/api/workflow/tasks", "POST", "{}");
        records.setOfflineCardInteractionData("102", "/api/workflow/tasks", "POST", "{}");
        // Gives 102 a fail-retry count of 5, which separates it from the other pending change.
        records.setFailRetryCountOfOfflineCardInteraction(records.getCardUnSyncDataInteractionEntry(null, "102").getId(), 5);
        // Marks every stored card value, so that the check at the end can tell which records were
        // written again.
        db.execSQL("UPDATE table_card_interaction_offline_table SET card_value = 'old'");

        activity.onBackPressed();
        waitFor(() -> activity.isDashBoardOfApp());
        tapCard("My Tasks");
        waitFor(() -> cardTitles().contains("Client walkthrough"));
        settle();
        assertNull(card("Survey the site").getInputWidgetDataSources());
        assertNotNull(card("Draw floor plan").getInputWidgetDataSources());
        assertNotNull(card("Order materials").getInputWidgetDataSources());
        assertEquals(1, records.checkEntryAlreadyExists("table_card_interaction_offline_table", null, null, null, "103"));
        // Reloading My Tasks must have rewritten the card value of every record.
        assertEquals(0, db.compileStatement("SELECT count(*) FROM table_card_interaction_offline_table WHERE card_value = 'old'").simpleQueryForLong());
    }
}
