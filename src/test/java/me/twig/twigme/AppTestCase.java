/*
 * Base class for the end-to-end tests. Before each test it starts the local backend replacement on
 * the port of Constants.BASE_URL and stops it afterwards. launch builds MainActivity and waits
 * until the home cards show. waitFor and settle advance Robolectric's paused main looper while
 * real time passes, so answers produced on other threads are delivered to the UI. The remaining
 * helpers read and tap the cards, tabs and toolbar menu of whichever CardsListFragment is current;
 * they all need activity to be set, by launch or by a subclass.
 */
package me.twig.twigme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.twig.backend.BackendServer;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run the app: the backend replacement on this machine and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Fresh server for every test, so request counts start from zero.
     */
    protected BackendServer server;
    /**
     * Set by launch, but subclasses may assign it themselves, for example after recreating the
     * activity.
     */
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // where config.properties points
        server = BackendServer.start(new URI(Constants.BASE_URL).getPort());
    }

    @After
    public void stopServer() {
        // Guards against startServer having failed before server was assigned.
        if (server != null)
            server.stop();
    }

    /** Starts the app and waits for the home page. */
    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home page comes from the server, so the first frame is empty until its answer is
        // delivered.
        waitFor(() -> cardTitles().contains("My Projects"));
        return activity;
    }

    /** Runs the main looper (100 ms of app time a round) until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because the server answers in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before any looper work, so one that already holds returns
        // without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // idleFor moves the paused looper's clock 100 ms forward and runs every task that
            // falls due, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep gives the server and any background work time to progress
                // between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets requests in flight finish: waits until the server count stays the same for a while. */
    protected void settle() {
        // Ends only after ten rounds in a row with an unchanged request count. last starts at -1,
        // so the first round never counts as stable, and any change, e.g. 3 then 4, resets stable
        // to 0. Each round advances looper time by at least 100 ms.
        for (int stable = 0, last = -1; stable < 10; ) {
            waitFor(() -> true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int now = server.requestCount("/");
            stable = now == last ? stable + 1 : 0;
            last = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected CardsListFragment page() {
        return activity.getCurrentFragment();
    }

    protected RecyclerView list() {
        return (RecyclerView) page().getView().findViewById(R.id.cards_recycler_view);
    }

    /** Titles of the cards in the list (blank spacer cards left out). */
    protected List<String> cardTitles() {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while the page, its view or its adapter is missing, so waitFor
        // conditions can poll before the page exists.
        if (page() == null || page().getView() == null || list().getAdapter() == null)
            return titles;
        CardAdapter adapter = (CardAdapter) list().getAdapter();
        // Cards whose title is null or whitespace, such as the " " spacer card a list may end
        // with, are left out.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).getTitle() != null && adapter.getItem(i).getTitle().trim().length() > 0)
                titles.add(adapter.getItem(i).getTitle());
        return titles;
    }

    /** Taps the card with this title, as a user does: lays the list out tall enough to bind it, then clicks it. */
    protected void tapCard(String title) {
        RecyclerView list = list();
        // Robolectric never lays views out by itself, so no child views exist until this explicit
        // measure and layout. A tall 4000 px viewport binds every card that fits within that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        // Matches on the bound title view's text, so only cards that were laid out above can be
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cardTitle);
            if (t != null && t.getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title + " in " + cardTitles());
    }

    /** Labels of the tabs, the selected one in brackets. */
    protected List<String> tabs() {
        List<String> out = new ArrayList<>();
        ViewGroup row = (ViewGroup) page().getView().findViewById(R.id.hScrollFilterLayout);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tab = (TextView) row.getChildAt(i);
            // A selected tab's label is wrapped in brackets, e.g. "[Active]", so a single list
            // shows both the labels and the selection.
            out.add(tab.isSelected() ? "[" + tab.getText() + "]" : tab.getText().toString());
        }
        return out;
    }

    protected void tapTab(String label) {
        ViewGroup row = (ViewGroup) page().getView().findViewById(R.id.hScrollFilterLayout);
        // Clicks every tab with the label and does nothing if there is none.
        for (int i = 0; i < row.getChildCount(); i++)
            if (((TextView) row.getChildAt(i)).getText().toString().equals(label))
                row.getChildAt(i).performClick();
    }

    protected Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Titles of the visible menu items. */
    protected List<String> menuTitles() {
        List<String> out = new ArrayList<>();
        // Hidden items are left out, so the list matches what the user would see.
        for (int i = 0; i < menu().size(); i++)
            if (menu().getItem(i).isVisible())
                out.add(String.valueOf(menu().getItem(i).getTitle()));
        return out;
    }

    protected void tapMenu(String title) {
        // Searches every item, visible or not, and runs the item through MenuBuilder as a menu
        // selection would.
        for (int i = 0; i < menu().size(); i++) {
            MenuItem item = menu().getItem(i);
            if (String.valueOf(item.getTitle()).equals(title)) {
                ((MenuBuilder) menu()).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + menuTitles());
    }
}
