// The start command's runner (./start.sh): hosts MainActivity in Robolectric against the backend replacement in stubs/.
package me.twig.launcher;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.twig.backend.BackendServer;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (./start.sh [words...]): runs MainActivity in Robolectric against the backend
 * replacement, prints each screen and saves it as target/screen-N.png. Each word is tapped in turn:
 * a card title, tab, button or dialog button, or menu item, by its text (any case); also "back",
 * "offline" (stops the backend), "type=TEXT" (the page's search box) and "search=TEXT" (the
 * toolbar's global search).
 * Excluded from mvn test's default run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {
    private MainActivity activity;
    private BackendServer server;
    private int toastsSeen;
    private int screen;

    @Test
    public void run() throws Exception {
        try {
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (IOException e) {
            System.out.println("Port " + BackendServer.DEFAULT_PORT + " is taken: using the backend already listening there.");
        }
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            print("start");
            for (String word : System.getProperty("start.taps", "").split("\\|")) {
                if (word.trim().isEmpty())
                    continue;
                String done = tap(word.trim());
                settle();
                print(done);
            }
        } finally {
            if (server != null)
                server.stop();
        }
    }

    /**
     * Runs the main looper, 100 ms of app time a round, until the screen has not changed for 2.5 s
     * of app time (longer than the search box's 1 s typing delay and the 2 s cache-progress poll);
     * at most 10 s of real time.
     */
    private void settle() throws InterruptedException {
        String last = null;
        long end = System.currentTimeMillis() + 10000;
        for (int stable = 0; stable < 25 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = describe() + ShadowToast.shownToastCount() + (server == null ? "" : server.requestCount("/"));
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
    }

    private void print(String what) throws IOException {
        StringBuilder sb = new StringBuilder("\n=== screen " + screen + " (" + what + ") ===\n").append(describe());
        if (ShadowToast.shownToastCount() > toastsSeen)
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toastsSeen = ShadowToast.shownToastCount();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + screen++ + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(sb.append("screenshot: ").append(file.getPath()).append('\n'));
    }

    /** What the screen shows: toolbar, tabs ([selected]), card titles, empty-list text, menu, dialog, snackbar. */
    private String describe() {
        StringBuilder sb = new StringBuilder("toolbar: ").append(texts(activity.getToolbarHeaderView())).append('\n');
        View page = activity.getCurrentFragment() == null ? null : activity.getCurrentFragment().getView();
        if (page != null) {
            ViewGroup tabs = (ViewGroup) page.findViewById(R.id.hScrollFilterLayout);
            if (tabs != null && tabs.isShown() && tabs.getChildCount() > 0) {
                sb.append("tabs:");
                for (int i = 0; i < tabs.getChildCount(); i++) {
                    View tab = tabs.getChildAt(i);
                    String label = tab instanceof TextView ? ((TextView) tab).getText().toString() : "?";
                    sb.append(' ').append(tab.isSelected() ? "[" + label + "]" : label);
                }
                sb.append('\n');
            }
            List<String> titles = new ArrayList<>();
            for (View card : cards(page)) {
                TextView title = (TextView) card.findViewById(R.id.cardTitle);
                if (title != null && title.getText().toString().trim().length() > 0)
                    titles.add(title.getText().toString());
            }
            sb.append("cards: ").append(titles.isEmpty() ? "(none)" : String.join(" | ", titles)).append('\n');
            View empty = page.findViewById(R.id.layNoResultFound);
            if (empty != null && empty.isShown())
                sb.append("message: ").append(texts(empty)).append('\n');
        }
        List<String> items = new ArrayList<>();
        for (MenuItem item : menuItems())
            items.add(item.getTitle() + "");
        sb.append("menu: ").append(String.join(" | ", items)).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            sb.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        View snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (snack != null && snack.isShown())
            sb.append("snackbar: ").append(((TextView) snack).getText()).append('\n');
        return sb.toString();
    }

    private String tap(String word) {
        if (word.equalsIgnoreCase("offline") && server != null) {
            server.stop();
            server = null;
            return "stopped the backend: offline";
        }
        if (word.equalsIgnoreCase("back")) {
            activity.onBackPressed();
            return "back";
        }
        View page = activity.getCurrentFragment() == null ? null : activity.getCurrentFragment().getView();
        if (word.startsWith("type=") && page != null && page.findViewById(R.id.txt_search) != null) {
            ((TextView) page.findViewById(R.id.txt_search)).setText(word.substring(5));
            return "typed '" + word.substring(5) + "' into the search box";
        }
        if (word.startsWith("search=")) {
            for (MenuItem item : menuItems())
                if (item.getActionView() instanceof SearchView) {
                    item.expandActionView();
                    ((SearchView) item.getActionView()).setQuery(word.substring(7), true);
                    return "searched for '" + word.substring(7) + "'";
                }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (click(dialog.getWindow().getDecorView(), word))
                return "tapped '" + word + "' in the dialog";
        }
        if (page != null)
            for (View card : cards(page)) {
                TextView title = (TextView) card.findViewById(R.id.cardTitle);
                if (title != null && title.getText().toString().trim().equalsIgnoreCase(word)) {
                    card.performClick();
                    return "tapped card '" + word + "'";
                }
            }
        if (click(activity.getWindow().getDecorView(), word))
            return "tapped '" + word + "'";
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (MenuItem item : menuItems())
            if (String.valueOf(item.getTitle()).trim().equalsIgnoreCase(word)) {
                ((MenuBuilder) toolbar.getMenu()).performItemAction(item, 0);
                return "tapped menu item '" + word + "'";
            }
        return "nothing named '" + word + "' to tap";
    }

    /** Clicks the first visible clickable TextView (a tab, or a Button) with that text. */
    private static boolean click(View root, String word) {
        if (root.getVisibility() != View.VISIBLE)
            return false;
        if (root instanceof TextView && root.isClickable() && ((TextView) root).getText().toString().trim().equalsIgnoreCase(word)) {
            root.performClick(); // false for a check box without a listener, though it was ticked
            return true;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (click(((ViewGroup) root).getChildAt(i), word))
                    return true;
        return false;
    }

    /**
     * The card views of the page's list, laid out 4000 px tall so that every card is bound; the
     * next layout pass (the screenshot's, or the window's) puts the list back in its place.
     */
    private static List<View> cards(View page) {
        List<View> out = new ArrayList<>();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.cards_recycler_view);
        if (list == null || list.getVisibility() != View.VISIBLE)
            return out;
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(list.getChildAt(i));
        list.requestLayout();
        return out;
    }

    private List<MenuItem> menuItems() {
        List<MenuItem> out = new ArrayList<>();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                out.add(menu.getItem(i));
        return out;
    }

    private static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join(" / ", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
            out.add(((TextView) v).getText().toString().trim().replace("\n", " "));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
