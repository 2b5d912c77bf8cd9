/*
 * Tests the offline cache against the test server. It covers the tables DbHelper creates and the
 * way TwigmeAPI stores answers and serves them when the server is stopped. It also covers
 * OfflineDbHelper's page rows and card interaction records, the project queue in
 * OfflineStoreProjectTaskFormDbHelper, and the OfflineStoreProjectTaskForm task that fills that
 * queue. Each helper is opened on the application context, and tests read back what earlier calls
 * wrote.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.SyncDataModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The offline cache: DbHelper's tables, the page cache behind TwigmeAPI, card interaction records and the project queue. */
public class OfflineCacheTest extends AppTestCase {
    /**
     * Shared by every helper built in these tests, so they all open the same database.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs a request through TwigmeAPI; the answer is "ok:" or "fail:" and the text. */
    static String fetch(String url, String method, String body, boolean useLocal) {
        // The one-element array lets the callbacks hand back a result, and waitFor polls until
        // either callback has set it.
        String[] out = new String[1];
        TwigmeAPI.fetch(RuntimeEnvironment.getApplication(), url, method, body, useLocal, new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult r) { out[0] = "ok:" + r.getResponseText(); }
            public void failure(TwigmeAPI.CallResult r) { out[0] = "fail:" + r.getFailureMessage(); }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private String columns(String table) {
        StringBuilder s = new StringBuilder();
        // In SQLite's table_info rows, column 1 is the name, 2 the type and 4 the default; a null
        // default adds nothing, so "=0" marks a declared default of 0.
        try (Cursor c = new DbHelper(app).getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext())
                s.append(c.getString(1)).append(' ').append(c.getString(2)).append(c.isNull(4) ? "" : "=" + c.getString(4)).append(',');
        }
        return s.toString();
    }

    @Test
    public void schemaHoldsTheColumnsTheHelpersUse() {
        assertEquals("id INTEGER,url TEXT,method TEXT,payload TEXT,json_data BLOB,created_date TEXT,modified_date TEXT,", columns("table_offline"));
        assertEquals("id INTEGER,cardId TEXT,card_value TEXT,offline_interaction_url TEXT,offline_interaction_method TEXT,offline_interaction_send_data TEXT,"
                + "sync_status INTEGER=0,sync_fail_retry_count INTEGER=0,created_date TEXT,modified_date TEXT,", columns("table_card_interaction_offline_table"));
        assertEquals("id INTEGER,url TEXT,method TEXT,jsonData TEXT,context TEXT,is_response_fetched INTEGER=0,offline_table_row_id TEXT,"
                + "tasks_count INTEGER,project_id TEXT,created_date TEXT,modified_date TEXT,", columns("project_tasks_forms_fetch_table_name"));
    }

    @Test
    public void answerIsStoredAndServedWithoutNetworkUnlessLocalDataWasUsed() {
        // The first call goes online and stores the answer, so the same GET is later served with
        // the server stopped.
        String online = fetch("/api/projects/1/tasks", "GET", null, false);
        assertTrue(online, online.contains("Survey the site"));
        server.stop();
        assertEquals(online, fetch("/api/projects/1/tasks", "GET", null, false));
        // With useLocal true the cache is not used, and an uncached URL also fails, both with the
        // no-internet message.
        assertEquals("fail:No internet connection", fetch("/api/projects/1/tasks", "GET", null, true));
        assertEquals("fail:No internet connection", fetch("/api/projects/2/tasks", "GET", null, false));
    }

    @Test
    public void payloadIsCleanedStoredAndMatchedOnlyForOtherMethodsThanGet() {
        // The empty and null fields in this payload are removed before it is stored.
        String online = fetch("/api/workflow/tasks", "POST", "{\"tagsKey\":\"Design,3d\",\"note\":\"\",\"x\":null}", false);
        assertTrue(online, online.contains("ENTRY Checklist"));
        // A failed answer is not stored, as the offline call for project 99 shows below.
        assertEquals("fail:No project 99", fetch("/api/projects/99/tasks", "GET", null, false));
        String home = fetch("/api/home", "GET", null, false);
        server.stop();
        // This payload differs only by an empty field, which is removed, so it matches the stored
        // POST.
        assertEquals(online, fetch("/api/workflow/tasks", "POST", "{\"tagsKey\":\"Design,3d\",\"y\":\"\"}", false));
        // For GET the payload is ignored, so any body finds the stored home page.
        assertEquals(home, fetch("/api/home", "GET", "{\"any\":1}", false));
        // A different tagsKey value gives a different cleaned payload, so nothing matches.
        assertEquals("fail:No internet connection", fetch("/api/workflow/tasks", "POST", "{\"tagsKey\":\"Build,2d\"}", false));
        assertEquals("fail:No internet connection", fetch("/api/projects/99/tasks", "GET", null, false));
        // Text that is not JSON comes back unchanged.
        assertEquals("not json", me.twig.twigme.util.Utils.removeNotRequiredFieldFromPayload("not json"));
    }

    @Test
    public void storingAgainUpdatesAndOnlyTheNewestRowsStay() {
        OfflineDbHelper db = new OfflineDbHelper(app).open();
        long a = db.createEntry("/a", "GET", null, "A1");
        // The URL is matched ignoring case and a GET's payload is ignored, so this updates row a
        // to A2 instead of adding a row.
        assertEquals(a, db.createEntry("/A", "GET", "{}", "A2"));
        assertEquals("A2", db.getOfflineEntry("/a", "GET", null, false));
        // POSTs with different payloads get separate rows, newer ones with higher ids.
        long p1 = db.createEntry("/p", "POST", "{\"k\":1}", "P1"), p2 = db.createEntry("/p", "POST", "{\"k\":2}", "P2");
        assertTrue(p1 != p2 && p2 > a);
        // distinct times, oldest first: /a, /p k=1, /p k=2
        new DbHelper(app).getWritableDatabase().execSQL("UPDATE table_offline SET modified_date = '2020-01-0' || id");
        db.maxCount = 2;
        // With maxCount 2, storing B drops /a, the oldest row, while both /p rows and B remain.
        db.createEntry("/b", "GET", null, "B");
        assertNull(db.getOfflineEntry("/a", "GET", null, false));
        assertEquals("P1", db.getOfflineEntry("/p", "POST", "{\"k\":1}", true));
        assertEquals("B", db.getOfflineEntry("/b", "GET", null, false));

        // For POST the payload must match, so k=3 deletes nothing.
        assertEquals(0, db.deleteOfflineEntry("/p", "POST", "{\"k\":3}"));
        assertEquals(1, db.deleteOfflineEntry("/p", "POST", "{\"k\":1}"));
        // For GET the payload is not compared, so this still deletes /b.
        assertEquals(1, db.deleteOfflineEntry("/b", "GET", "{\"k\":9}"));
        // With false as the last argument the payload is not compared, so the remaining /p row
        // answers.
        assertEquals("P2", db.getOfflineEntry("/p", "POST", null, false));
        assertNull(db.getOfflineEntry("/b", "GET", null, false));
    }

    @Test
    public void cardInteractionRecordsFollowTheirSyncState() {
        OfflineDbHelper db = new OfflineDbHelper(app).open();
        // The URL, method and send data start empty; the card id 7 alone finds the row, and it is
        // not listed as unsynced yet.
        long id = db.createOfflineCardInteractionEntry("raw", "7", "{}", "", "", "");
        assertEquals(1, db.checkEntryAlreadyExists("table_card_interaction_offline_table", null, null, null, "7"));
        assertEquals(0, db.getUnSyncDataOfCardInteractionTable().size());
        // Setting the interaction data returns one updated row and puts the record in the unsynced
        // list with sync status 1.
        assertEquals(1, db.setOfflineCardInteractionData("7", "/api/x", "POST", "{\"a\":1}"));
        db.setOfflineInteractionSendDataOfOfflineCardInteraction(id, "{\"a\":2}");
        SyncDataModel row = db.getUnSyncDataOfCardInteractionTable().get(0);
        assertEquals(Arrays.asList("7", "/api/x", "POST", "{\"a\":2}", 1), Arrays.asList(row.getCardId(), row.getUrl(), row.getMethod(), row.getJsonData(), row.getSyncStatus()));
        assertWrittenNow(row);
        // A retry count of 5 takes the record out of the unsynced list; at 4 it is listed again.
        db.setFailRetryCountOfOfflineCardInteraction((int) id, 5);
        assertEquals(0, db.getUnSyncDataOfCardInteractionTable().size());
        db.setFailRetryCountOfOfflineCardInteraction((int) id, 4);
        assertEquals(4, db.getUnSyncDataOfCardInteractionTable().get(0).getSyncRetryCount());
        db.setSyncStatusOfOfflineCardInteraction(id, db.getSyncStatusCardInteractionSynced());
        assertEquals(0, db.getUnSyncDataOfCardInteractionTable().size());
        db.setOfflineCardInteractionData("7", "/api/y", "GET", "{}");
        // The reset clears the interaction data, so no unsynced entry is found for card 7 until
        // its status is set back.
        db.resetOfflineCardInteractionUnSyncData((int) id);
        assertNull(db.getCardUnSyncDataInteractionEntry(null, "7"));
        db.setSyncStatusOfOfflineCardInteraction(id, db.getSyncStatusCardInteractionUnSynced());
        row = db.getUnSyncDataOfCardInteractionTable().get(0);
        // After the reset the URL and data are empty and the retry count is 0.
        assertEquals(Arrays.asList("", "", 0), Arrays.asList(row.getUrl(), row.getJsonData(), row.getSyncRetryCount()));
        assertEquals(1, db.deleteCardInteractionEntry(id));
        assertEquals(0, db.checkEntryAlreadyExists("table_card_interaction_offline_table", null, null, null, "7"));
    }

    @Test
    public void projectQueueDeduplicatesReportsProgressAndPrunes() {
        OfflineStoreProjectTaskFormDbHelper q = new OfflineStoreProjectTaskFormDbHelper(app).open();
        long first = q.createProjectTaskFormEntry("/p/1", "GET", "", "tasksAll", "1");
        assertTrue(first > 0);
        // The URL and method match ignoring case with the same payload and context, so this
        // duplicate is refused and returns 0.
        assertEquals(0, q.createProjectTaskFormEntry("/P/1", "get", "", "tasksAll", "1"));
        // A different payload or a different method counts as a new entry.
        assertTrue(q.createProjectTaskFormEntry("/p/1", "GET", "{\"a\":1}", "tasksActive", "1") > first);
        assertTrue(q.createProjectTaskFormEntry("/p/1", "POST", "", "tasksActive", "1") > first);
        q.createProjectTaskFormEntry("/p/2", "GET", "", "tasksAll", "2");
        assertEquals(4, q.getNumberOfUnFetchEntries());
        assertWrittenNow(q.getUnFetchedUrls().get(0));
        // Marks the first entry fetched with offline row id 9 and 3 tasks, so one fewer entry is
        // unfetched.
        assertEquals(1, q.updateProjectTaskFormEntry(String.valueOf(first), "9", 3));
        assertEquals(3, q.getNumberOfUnFetchEntries());
        StringBuilder progress = new StringBuilder();
        for (me.twig.twigme.models.ProjectProgressFetchedModel m : q.getProjectFetchProgress("1"))
            progress.append(m.getProjectId()).append(m.getApiContext()).append(m.getIsResponseFetched()).append(m.getTasksCount()).append(' ');
        // Each entry reads as project id, context, fetched flag and task count: only the first is
        // fetched, with 3 tasks.
        assertEquals("1tasksAll13 1tasksActive00 1tasksActive00 ", progress.toString());
        // Keeps only project 2's entries, leaving its single unfetched row.
        q.deleteProjectTaskFormEntriesExcept(new ArrayList<>(Arrays.asList("2")));
        assertEquals(1, q.getNumberOfUnFetchEntries());
        assertEquals(0, q.getProjectFetchProgress("1").size());
    }

    /** The stored date-time texts are read back as the time of writing, in milliseconds. */
    private static void assertWrittenNow(SyncDataModel row) {
        long now = System.currentTimeMillis();
        // Created and updated times must lie within 5 s of now, and updated must not be earlier
        // than created.
        assertTrue(row.getCreated_at() + " " + row.getUpdated_at(), now - row.getCreated_at() < 5000 && now - row.getUpdated_at() < 5000 && row.getUpdated_at() >= row.getCreated_at());
    }

    @Test
    public void queuedPageThatFailsStaysUnfetched() {
        OfflineStoreProjectTaskForm task = new OfflineStoreProjectTaskForm(app);
        // Project 1 loads and project 99 fails on the server, so the task records one success and
        // one failure.
        task.execute(new ProjectTaskFormUrls(new ArrayList<>(Arrays.asList(new ProjectTaskFormUrlDetails("/api/projects/1/tasks", "GET", null, "tasksAll", "1"),
                new ProjectTaskFormUrlDetails("/api/projects/99/tasks", "GET", null, "tasksAll", "99")))));
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        OfflineStoreProjectTaskFormDbHelper q = new OfflineStoreProjectTaskFormDbHelper(app).open();
        // The fetched page is counted as 2 tasks, and its answer is stored in the offline table as
        // well.
        assertEquals(2, q.getProjectFetchProgress("1").get(0).getTasksCount());
        // The failed page keeps its fetched flag at 0.
        assertEquals(0, q.getProjectFetchProgress("99").get(0).getIsResponseFetched());
        assertTrue(new OfflineDbHelper(app).open().getOfflineEntry("/api/projects/1/tasks", "GET", null, false).contains("Draw floor plan"));
    }
}
