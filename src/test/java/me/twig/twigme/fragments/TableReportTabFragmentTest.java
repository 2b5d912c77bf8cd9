/*
 * Tests TableReportTabFragment hosted in a bare AppCompatActivity, both from a given TableModal
 * and from a tab that fetches its report from the test server. rows() walks the built view tree
 * and reads the table back as "|"-joined strings, with an empty list meaning the tab stayed blank.
 * For a fetched tab, fetch() sets the fields directly, starts the fetch, and waits for the spinner
 * dialog to close before the table is read. The tests also check the user-context query appended
 * to the URL and the toasts shown on failed or unusable answers.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.api.Constants;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableReportTabsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A table report tab in a plain host: a given model, and a tab fetched from the backend replacement's report. */
public class TableReportTabFragmentTest extends AppTestCase {

    /** Open / On hold / Done counts of each project's tasks in data.txt. */
    private static final List<String> REPORT = Arrays.asList("|Open|On hold|Done", "Riverside Mall|2|0|0", "Harbor Bridge|2|0|0",
            "Oak Street Clinic|2|0|0", "Sunset Apartments|0|1|1", "City Library|1|1|0", "Green Park Offices|0|0|1", "Lakeview School|1|0|0");
    /**
     * The query part the fetch adds for user context u1, compared against the requested URL.
     */
    private static final String USERS = "users=%7B%22selected%22:%22u1%22%7D";

    @Test
    public void givenModelShowsTableAndEmptyHeadersLeaveTabBlank() {
        // Gson accepts these single-quoted JSON strings.
        TableReportTabFragment tab = show(TableReportTabFragment.createInstance(model(
                "{'leftHeaders':['A','B'],'rightHeaders':['X','Y'],'rightCellsData':[['1','2'],['3','4']]}")));
        // The first row starts with an empty corner cell before the right headers; each later row
        // starts with its left header.
        assertEquals(Arrays.asList("|X|Y", "A|1|2", "B|3|4"), rows(tab));
        tab.checkAndShowTableData(); // a model exists: no fetch, no spinner
        assertEquals(0, server.requestCount("/"));
        assertNull(ShadowDialog.getLatestDialog());

        // With empty headers nothing is added to layTabMain, even though a cell exists.
        tab = show(TableReportTabFragment.createInstance(model("{'leftHeaders':[],'rightHeaders':[],'rightCellsData':[['7']]}")));
        assertEquals(0, tab.layTabMain.getChildCount());
    }

    @Test
    public void fetchedTabShowsWrappedAndBareAnswersWithUserContext() {
        // The user context is appended after "?" when the URL has no query.
        assertEquals(REPORT, rows(fetch("/api/report", "u1")));
        assertEquals(1, server.requestCount("/api/report?" + USERS));

        assertEquals(REPORT, rows(fetch("/api/report?bare=true", "u1")));
        // When the URL already has a query, the user context joins it with "&".
        assertEquals(1, server.requestCount("/api/report?bare=true&" + USERS));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failureToastsServerTextAndLeavesTabBlank() {
        // no user context: the URL goes out as it is
        assertTrue(rows(fetch("/api/nothing", null)).isEmpty());
        assertEquals(1, server.requestCount("/api/nothing"));
        // Without a context the URL is sent unchanged, with no trailing "?".
        assertEquals(0, server.requestCount("/api/nothing?"));
        assertEquals("Not found: GET /api/nothing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unusableAnswerToastsAndLeavesTabBlank() {
        // "data" without ondemand_action; bare JSON without headers and cells; not JSON at all
        for (String url : new String[]{"/api/home", "/api/redirect", "/api/bg.png"}) {
            // Each unusable answer must add exactly one toast.
            int toasts = ShadowToast.shownToastCount();
            assertTrue(url, rows(fetch(url, null)).isEmpty());
            assertEquals(url, toasts + 1, ShadowToast.shownToastCount());
        }
    }

    private static TableModal model(String json) {
        return new Gson().fromJson(json, TableModal.class);
    }

    private static TableReportTabFragment show(TableReportTabFragment tab) {
        // Every call builds a new host activity, so tabs from earlier calls do not share a screen.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    /** A tab set up as a caller in this package does; fetches, shows the spinner until the answer is in. */
    private static TableReportTabFragment fetch(String url, String userContext) {
        TableReportTabFragment tab = new TableReportTabFragment();
        // The URL is BASE_URL plus the given path, so each test names only the path.
        tab.tableReportTab = new Gson().fromJson("{'url':'" + Constants.BASE_URL + url + "','method':'GET'}", TableReportTabsModel.TableReportTab.class);
        tab.userContext = userContext;
        show(tab).checkAndShowTableData();
        // The spinner must already be showing when checkAndShowTableData returns; the wait then
        // lasts until the answer closes it.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        waitFor(() -> !spinner.isShowing());
        return tab;
    }

    /** The table's rows, cells joined by "|"; empty when the tab is blank. */
    private static List<String> rows(TableReportTabFragment tab) {
        List<String> rows = new ArrayList<>();
        if (tab.layTabMain.getChildCount() == 0)
            return rows;
        // The casts expect layTabMain's first child to hold a scroll view whose first child is the
        // TableLayout; a different layout throws ClassCastException.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) tab.layTabMain.getChildAt(0)).getChildAt(0);
        TableLayout table = (TableLayout) scroll.getChildAt(0);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++)
                cells.add(((TextView) row.getChildAt(c)).getText().toString());
            rows.add(String.join("|", cells));
        }
        return rows;
    }
}
