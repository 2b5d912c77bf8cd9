/*
 * Shows every page as a CardsListFragment in one container: the home page is added on first
 * creation, and openPage puts each new page on top with a back stack entry. pageUrls and
 * pageTitles are parallel stacks that hold one more item than the back stack, because the home
 * page has no entry. The back stack listener trims them when entries are popped, and showTopPage
 * copies the last URL into the static currentUrl and the last title into the toolbar. Search, the
 * notifications menu item, snack bars and toolbar expansion are helpers that other code calls on
 * this activity.
 */
package me.twig.twigme.activities;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.ToolbarHeaderView;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

/**
 * The launcher: a toolbar over one container that shows the home page and every page opened from it.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so getCurrentUrl works without an instance; it is only assigned in showTopPage and
     * holds the URL of the page shown last.
     */
    private static String currentUrl;

    public int toolbarBackGroundColor;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private ToolbarHeaderView toolbarHeaderView;
    private Snackbar snackbar;
    private String currentSelectedContextData;
    // URL and title of each page: the home page first, then one per back stack entry.
    private ArrayList<String> pageUrls = new ArrayList<>();
    /**
     * Each title belongs to the URL at the same index in pageUrls.
     */
    private ArrayList<String> pageTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbarHeaderView = (ToolbarHeaderView) findViewById(R.id.toolbarHeaderView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarBackGroundColor = ContextCompat.getColor(this, R.color.primary);

        // On recreation the fragment manager brings back the fragments itself, so only the two
        // lists are restored from the bundle; adding the home fragment again would put a second
        // one in the container.
        if (savedInstanceState == null) {
            pageUrls.add(Constants.HOME_URL);
            pageTitles.add(getString(R.string.app_name));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CardsListFragment.createInstance(Constants.HOME_URL, "GET", null, false, false, 2, null, null, null, -1, true, false, this))
                    .commit();
        } else {
            pageUrls = savedInstanceState.getStringArrayList("pageUrls");
            pageTitles = savedInstanceState.getStringArrayList("pageTitles");
        }
        showTopPage();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The home page has no back stack entry, hence the +1. After back from a third
                // page the count drops from 2 to 1, pages is 2, and each list loses its last item.
                // openPage grows the lists before committing, so when an entry is added they
                // already match and the loop does nothing.
                int pages = getSupportFragmentManager().getBackStackEntryCount() + 1;
                while (pageUrls.size() > pages) {
                    pageUrls.remove(pageUrls.size() - 1);
                    pageTitles.remove(pageTitles.size() - 1);
                }
                showTopPage();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists go into the bundle, so the page stack survives recreation together with the
        // back stack the fragment manager restores.
        outState.putStringArrayList("pageUrls", pageUrls);
        outState.putStringArrayList("pageTitles", pageTitles);
    }

    private void showTopPage() {
        // Reads the last items, so both lists must hold at least the home page.
        currentUrl = pageUrls.get(pageUrls.size() - 1);
        toolbarHeaderView.setTitle(pageTitles.get(pageTitles.size() - 1));
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    public boolean isDashBoardOfApp() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    public CardsListFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Null when the container is empty or holds another fragment type, so callers check before
        // use.
        return fragment instanceof CardsListFragment ? (CardsListFragment) fragment : null;
    }

    /**
     * Opens a fetched page list on top of the current one, which is hidden but kept with its
     * tabs and list; back shows it again as it was left.
     */
    public void openPage(String responseText, InputWidgetDataSource action, APILocalHelper helper) {
        // A response that does not parse leaves src null; the page still opens, only without a
        // background image URL.
        ApiResponseCardListSource src = null;
        try {
            src = new Gson().fromJson(responseText, ApiResponseCardListSource.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CardsListFragment fragment = CardsListFragment.createInstance(responseText, false, false, 2, src == null ? null : TwigmeAPI.resolveUrl(src.bgimgurl), null, null, null);
        String url = TwigmeAPI.resolveUrl(action.getActionUrl());

        // Extra keys are added to the arguments createInstance already set, before the fragment is
        // added.
        Bundle args = fragment.getArguments();
        args.putString("pageContext", action.getPageContext());
        args.putString("pageContextURL", url);
        args.putString("businesstagid", Constants.BUSINESS_TAG_ID);
        // Without a helper, the workflow flags are not put at all.
        if (helper != null) {
            args.putBoolean("isWorkflowTaskView", helper.isWorkflowTaskView());
            args.putBoolean("isWorkflowTaskSubmissionView", helper.isWorkflowTaskSubmissionView());
            args.putBoolean("isWorkflowTaskSubmissionViewAndShowEditAction", helper.isWorkflowTaskSubmissionViewAndShowEditAction());
        }

        pageUrls.add(url);
        // An action with no title keeps the title of the current page.
        pageTitles.add(TextUtils.isEmpty(action.getTitle()) ? pageTitles.get(pageTitles.size() - 1) : action.getTitle());
        // The lists and toolbar are updated before the transaction, so the back stack listener
        // finds the lists already in step.
        showTopPage();
        // hide plus add, rather than replace, keeps the previous fragment's views alive. Popping
        // this entry, named by the URL, removes the new fragment and makes the listener drop the
        // matching list items.
        getSupportFragmentManager().beginTransaction()
                .hide(getSupportFragmentManager().findFragmentById(R.id.container))
                .add(R.id.container, fragment)
                .addToBackStack(url)
                .commit();
    }

    /**
     * A submitted query runs the global search on the current page.
     */
    public void setSearchViewMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        // Nothing happens when the menu has no search item or its action view is not a SearchView.
        if (item == null || !(item.getActionView() instanceof SearchView))
            return;
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                CardsListFragment fragment = getCurrentFragment();
                if (fragment == null)
                    return false;
                SearchSuggestionModel model = new SearchSuggestionModel();
                // The query is URL-encoded and appended to GLOBAL_SEARCH_URL, then loaded as a GET
                // with no body into the current page.
                model.setUrl(Constants.GLOBAL_SEARCH_URL + Utils.URLEncodeString(query));
                model.setMethod("GET");
                model.setJsondata(null);
                searchView.clearFocus();
                fragment.showResultOnSuggestionClick(model);
                // True marks the submit as handled; returning false from onQueryTextChange leaves
                // typing to the SearchView's default handling.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    public void fetchSearchFilterSortData(String url, String method, String jsonData, final boolean samePage, final boolean isSearch) {
        // The answer goes to whichever fragment is on top when it arrives, which may not be the
        // one that asked; a failure only shows its message as a toast.
        TwigmeAPI.fetch(this, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                CardsListFragment fragment = getCurrentFragment();
                if (fragment != null)
                    fragment.initializeCards(result.getResponseText(), samePage, false, isSearch);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(MainActivity.this, result.getFailureMessage());
            }
        });
    }

    /**
     * Adds a Notifications item that opens the notifications page of the business.
     */
    public void setupNotificationOnTopBar(Menu menu, String businessTagId) {
        InputWidgetDataSource action = new InputWidgetDataSource();
        action.setTitle(getString(R.string.menu_notifications));
        action.setActionType("FETCH");
        action.setMethod("GET");
        // A null businessTagId falls back to the configured BUSINESS_TAG_ID, appended after
        // business=.
        action.setActionUrl(Constants.NOTIFICATIONS_URL + (businessTagId == null ? Constants.BUSINESS_TAG_ID : businessTagId));
        MenuItem item = menu.add(action.getTitle());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // A tap runs the FETCH action through MenuItemActionsListener, with this activity as both
        // context and activity.
        item.setOnMenuItemClickListener(new MenuItemActionsListener(this, this, action));
    }

    public void showFloatHeaderView() {
        appBarLayout.setExpanded(true);
    }

    public void expandToolBar(boolean expand) {
        appBarLayout.setExpanded(expand);
    }

    public String getCurrentSelectedContextData() {
        return currentSelectedContextData;
    }

    public void createSnackBar(String message, boolean indefinite, int duration) {
        // Only the latest snack bar is kept, so dismissSnackBar can reach it; duration is used
        // only when indefinite is false.
        snackbar = Snackbar.make(coordinatorLayout, message, indefinite ? Snackbar.LENGTH_INDEFINITE : duration);
        snackbar.show();
    }

    /**
     * Dismisses the shown snack bar; with onlyIndefinite only one shown without time limit.
     */
    public void dismissSnackBar(boolean onlyIndefinite) {
        if (snackbar == null || !snackbar.isShownOrQueued())
            return;
        // With onlyIndefinite set, a timed snack bar is left to expire on its own.
        if (!onlyIndefinite || snackbar.getDuration() == Snackbar.LENGTH_INDEFINITE)
            snackbar.dismiss();
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public ToolbarHeaderView getToolbarHeaderView() {
        return toolbarHeaderView;
    }
}
