/*
 * Puts CardsListFragment instances straight into MainActivity's container and checks their lists.
 * The tests cover span sizes built from JSON, appending the next page, fetched lists with extra
 * query parameters and redirects, failures, the background image and its cache, state kept across
 * recreation, and flat layout decoration. Cards are made from short type strings by elements and
 * cards. put commits synchronously, but a fetch the fragment starts is delivered only on a later
 * idle of the main looper, which show or waitFor provides. Every test first launches the app,
 * because the fragment needs the running activity and its container.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.twig.twigme.AppTestCase;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.providers.ApiResponseCardListSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** CardsListFragment in MainActivity's container: lists from JSON, fetched lists, background image, recreation, flat layout. */
public class CardsListFragmentListTest extends AppTestCase {

    /** Cards C0, C1, ... of these types; text after a type's first space is more JSON of that card. */
    private static String elements(String... types) {
        // Titles are numbered by position, so each call's cards start again at C0.
        StringBuilder s = new StringBuilder("[");
        // E.g. "nextcard ,\"url\":\"x\"" becomes {"cardType":"nextcard","title":"C1" ,"url":"x"}:
        // the word before the first space is the type, and the rest, leading space included, is
        // spliced in before the closing brace, which JSON accepts.
        for (int i = 0; i < types.length; i++)
            s.append(i > 0 ? "," : "").append("{\"cardType\":\"").append(types[i].split(" ")[0]).append("\",\"title\":\"C").append(i)
                    .append("\"").append(types[i].contains(" ") ? types[i].substring(types[i].indexOf(' ')) : "").append("}");
        return s.append("]").toString();
    }

    private static String cards(String... types) {
        // Wraps the cards in the data.elements envelope that the fragment's JSON factory reads.
        return "{\"data\":{\"elements\":" + elements(types) + "}}";
    }

    private CardsListFragment show(CardsListFragment fragment) {
        put(fragment);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Into MainActivity's container; a fetch it starts is answered on the next idle of the main looper. */
    private CardsListFragment put(CardsListFragment fragment) {
        // commitNow runs the replacement at once, so the fragment's view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment;
    }

    private CardsListFragment fetched(String path, boolean timeLine) {
        // Builds the fragment from a URL and the GET method, so it fetches its own cards; only the
        // URL and timeLine vary between tests.
        return put(CardsListFragment.createInstance(Constants.BASE_URL + path, "GET", null, false, false, 2, null, null, null, -1, true, timeLine, activity));
    }

    private List<Integer> spans() {
        GridLayoutManager grid = (GridLayoutManager) list().getLayoutManager();
        List<Integer> out = new ArrayList<>();
        // Records the grid span of each adapter position, including any blank closing card.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            out.add(grid.getSpanSizeLookup().getSpanSize(i));
        return out;
    }

    private String lastTitle() {
        CardAdapter adapter = (CardAdapter) list().getAdapter();
        // The adapter's last item, which is the blank closing card when one was added.
        return adapter.getItem(adapter.getItemCount() - 1).getTitle();
    }

    @Test
    public void listsFromJsonSpanAndAppendTheNextPage() {
        launch();
        // list format (index -1, no theme data), 3 columns: header, next and full-width cards take the row;
        // a nextcard at the end means no blank card
        show(CardsListFragment.createInstance(cards("headercard", "textcard", "textcard ,\"fullWidthCard\":true", "textcard",
                "nextcard ,\"url\":\"/api/projects?p=2\",\"method\":\"GET\""), false, false, 3, null, null, null, -1));
        // The span count is the column count passed to the factory.
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        // Header, full-width and next cards take the whole row of 3; the plain text cards take one
        // column.
        assertEquals(Arrays.asList(3, 1, 3, 1, 3), spans());
        // tapping the nextcard appends the next page after the old cards
        tapCard("C4");
        waitFor(() -> cardTitles().contains("Lakeview School"));
        // The next page's cards replace the tapped nextcard C4, after the four old cards.
        assertEquals(Arrays.asList("C0", "C1", "C2", "C3", "Green Park Offices", "Lakeview School"), cardTitles());
        // The appended page ends with a blank card, which cardTitles leaves out.
        assertEquals(" ", lastTitle());

        // the factory with theme data: one card alone goes full width, then the blank card closes the list
        show(CardsListFragment.createInstance(cards("textcard"), false, false, 2, null, null, "{}", null));
        // The single text card and the blank card each span both columns.
        assertEquals(Arrays.asList(2, 2), spans());
        assertEquals(" ", lastTitle());

        // pager format: the cards of the index's tab; numColumns 0 becomes 2
        String pager = "{\"data\":{\"elements\":[{\"elements\":" + elements("textcard") + "},{\"elements\":" + elements("textcard", "nextcard") + "}]}}";
        // The last argument chooses tab index 1, whose two cards are again titled C0 and C1; the
        // nextcard spans the full 2 columns.
        show(CardsListFragment.createInstance(pager, false, false, 1));
        assertEquals(Arrays.asList("C0", "C1"), cardTitles());
        assertEquals(Arrays.asList(1, 2), spans());
        show(CardsListFragment.createInstance(pager, false, false, 0, null, null, null, 1));
        assertEquals(2, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());

        // a source object in a wrap-height list: no blank card
        show(CardsListFragment.createInstance(new Gson().fromJson(cards("textcard", "textcard"), ApiResponseCardListSource.class), true, true));
        assertEquals(Arrays.asList("C0", "C1"), cardTitles());
        // The item count confirms that no hidden blank card was added.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void fetchAfterLoadAddsUsersFollowsRedirectsAndToastsFailure() {
        launch();
        // URL-encoded query parts: a status filter of ["Completed"] and an empty users object.
        String completed = "filter=%7B%22status%22%3A%5B%22Completed%22%5D%7D", users = "users=%7B%7D";
        fetched("/api/redirect?" + completed, false);
        waitFor(() -> cardTitles().contains("Lakeview School"));
        // The users context is appended after the query the fragment was given, and the request is
        // made exactly once.
        assertEquals(1, server.requestCount("/api/redirect?" + completed + "&" + users));
        // the redirect's URL gets the users context too
        assertEquals(1, server.requestCount("/api/projects?" + completed + "&" + users));
        assertEquals(Arrays.asList("Lakeview School"), cardTitles());

        fetched("/api/timeline", true);
        waitFor(() -> cardTitles().contains("Survey the site"));
        // Timeline fetches also get light=true, after the users context.
        assertEquals(1, server.requestCount("/api/timeline?" + users + "&light=true"));
        fetched("/api/timeline?p=2", true);
        waitFor(() -> cardTitles().contains("Safety inspection"));
        // An existing query such as p=2 stays first, and the extra parameters follow it.
        assertEquals(1, server.requestCount("/api/timeline?p=2&" + users + "&light=true"));

        // the answer lands on the next idle of the main looper, after the spinner was shown
        fetched("/api/nowhere", false).getView().findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not found: GET /api/nowhere", ShadowToast.getTextOfLatestToast());
        // The failure path hides the spinner as well as showing the toast.
        assertEquals(View.GONE, page().getView().findViewById(R.id.progress_spinner).getVisibility());
    }

    private boolean hasBackground() {
        return list().getBackground() instanceof BitmapDrawable;
    }

    @Test
    public void backgroundImageFromItsUrlThenDownloadedAndCachedThenFromTheCache() {
        launch();
        String url = Constants.BASE_URL + "/api/bg.png";
        // The place where the cached copy of bg.png is expected once storage may be written.
        File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/me.twig.twigme/files/images/BusinessBackgroundImageTemp/bg.png");
        // no storage permission: a page the app opens loads its bgimgurl from the server, nothing cached
        tapMenu("Refresh");
        waitFor(() -> !activity.isDashBoardOfApp() && hasBackground());
        assertFalse(cached.exists());

        // From here on the download may be written to external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The fifth factory argument is the background image URL.
        show(CardsListFragment.createInstance(cards("textcard"), false, false, 2, url, null, null, null));
        waitFor(this::hasBackground);
        assertTrue(cached.exists());

        // the cached file: no new download
        int downloads = server.requestCount("/api/bg.png");
        show(CardsListFragment.createInstance(cards("textcard"), false, false, 2, url, null, null, null));
        waitFor(this::hasBackground);
        assertEquals(downloads, server.requestCount("/api/bg.png"));
    }

    @Test
    public void recreationRebuildsTheFetchedPageAndKeepsTheScrollAndTheFirstCard() {
        // Built through a controller instead of launch, because recreate needs the controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> cardTitles().contains("My Projects"));
        // the second row at the top
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A positive offset proves the scroll moved, so keeping it across recreation means
        // something.
        int offset = list().computeVerticalScrollOffset();
        assertTrue(offset > 0);

        // the home page was fetched: its gzipped answer comes back without a new fetch
        controller.recreate();
        activity = controller.get();
        // A single idle is enough, which shows the page is rebuilt from saved state and not from a
        // new server answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("My Projects", "My Tasks", "Pitches", "Timeline", "Task board"), cardTitles());
        assertEquals(offset, list().computeVerticalScrollOffset());
        settle();
        // Exactly one request for the home page over both activity instances.
        assertEquals(1, server.requestCount("/api/home"));

        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // The card scrolled to the top is still the first one fully visible.
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
        // a configuration change the activity handles itself sets the adapter again
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
    }

    /** Lines the list's decoration draws (a border around each card when shown). */
    private int borderLines() {
        // A one-element array, because the anonymous Canvas subclass can only change captured
        // state through a final reference.
        final int[] lines = {0};
        // Counts every drawRect the first decoration makes while drawing onto a throwaway bitmap;
        // the drawing itself is discarded.
        list().getItemDecorationAt(0).onDraw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                lines[0]++;
            }
        }, list(), null);
        return lines[0];
    }

    @Test
    public void flatLayoutSettingsGiveSpacedFlatCardsAndTheBorderOnlyWhenSet() {
        launch();
        // These are static settings shared by the whole test run, so they are saved here and
        // restored in finally.
        boolean flat = Constants.isFlatLayout, border = Constants.showFlatLayoutWithBorder;
        try {
            Constants.isFlatLayout = true;
            for (boolean withBorder : new boolean[]{false, true}) {
                Constants.showFlatLayoutWithBorder = withBorder;
                show(CardsListFragment.createInstance(cards("textcard", "textcard"), false, false, 2, null, null, null, null));
                // Flat layout adds exactly one divider decoration to the list.
                assertEquals(1, list().getItemDecorationCount());
                assertTrue(list().getItemDecorationAt(0) instanceof DividerItemDecoration);
                // In flat layout the card's margin is "0".
                assertEquals("0", ((CardAdapter) list().getAdapter()).getItem(1).getMargin());
                // Rectangles are drawn only when the border setting is on.
                assertEquals(withBorder, borderLines() > 0);
            }
            // each tab load sets the list up again and keeps one decoration
            launch();
            tapCard("Task board");
            waitFor(() -> cardTitles().contains("Survey the site"));
            tapTab("Completed");
            waitFor(() -> cardTitles().contains("Paint exterior"));
            // Repeated tab loads do not stack decorations.
            assertEquals(1, list().getItemDecorationCount());
        } finally {
            Constants.isFlatLayout = flat;
            Constants.showFlatLayoutWithBorder = border;
        }
    }
}
