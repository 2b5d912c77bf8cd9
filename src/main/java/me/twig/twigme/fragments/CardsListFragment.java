/*
 * Shows a server-described page of cards as a grid in a RecyclerView, along with a page-level
 * toolbar menu, optional horizontal filter tabs, a search/filter/sort bar, a background image and
 * offline caching of cards and project pages. Page data arrives in one of three ways: as JSON in
 * the arguments, as an already parsed object passed to createInstance, or by fetching
 * fetchAfterLoadUrl. Each way ends in one of the two initializeCards overloads, which turn the
 * Gson-parsed elements into CardModel copies and fill both cardAdapter and cardArrayListMain, the
 * list that in-app search filters. cardsJsonMain holds the latest page JSON and is shared by the
 * menu builder, the search/filter/sort setup, the restore after a search and the saved state.
 * onCreate restores saved JSON, onCreateView binds views and loads or fetches, and the menu is
 * built whenever both a menu and page JSON are at hand.
 */
package me.twig.twigme.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.CustomTextView;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskForm;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.helpers.ProjectTaskFormUrls;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.models.WFMetadataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Shows a list of cards in a RecyclerView, with optional horizontal filter tabs and search, filter and sort controls.
 */
public class CardsListFragment extends Fragment {
    /**
     * Set only by the first createInstance overload. The list overload of initializeCards falls
     * back to it when its JSON parses to null, which is how an object-built fragment shows its
     * cards without any JSON text.
     */
    ApiResponseCardListSource apiResponseCardListSource;
    /**
     * Replaced by every setLayoutManagerForRecyclerView call. getCurrentVisiblePosition and
     * scrollToLastVisibleCard read it and do nothing while it is still null.
     */
    GridLayoutManager mLayoutManager;
    RecyclerView cardsRecyclerView;
    CardAdapter cardAdapter;
    /**
     * Latest page JSON text. It is written by onCreateView, by fetch success, by tab loads and by
     * offline copies. It is read to build the menu, to find the search/filter/sort model and to
     * restore the full list after a search. It is saved gzipped only for fetched pages.
     */
    String cardsJsonMain;

    /**
     * Bundle key under which onSaveInstanceState stores the layout manager's scroll state and
     * onViewStateRestored reads it back.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    /**
     * Grid span count. onCreateView replaces it with the "numColumns" argument but maps 0 or a
     * missing value to 2. For example, an argument of 3 gives three spans and an argument of 0
     * gives two.
     */
    int numColumns = 2;
    /**
     * showActions is copied onto every card. When arguments exist, onCreateView replaces it with
     * the "showActions" argument, which defaults to true.
     */
    boolean showActions = Constants.isFlatLayout;
    /**
     * Both flags start from Constants. A page's custom_theme can switch them on in
     * initializeCards, but nothing in this class switches them off, so a flat theme stays in force
     * for later loads in the same fragment.
     */
    boolean isFlatLayout = Constants.isFlatLayout;
    boolean showFlatLayoutWithBorder = Constants.showFlatLayoutWithBorder;
    /**
     * -1 means a plain list. Any other value is an index into the pager JSON's elements array.
     * When data is not being restored, onCreateView then uses the pager overload of
     * initializeCards, and initSearchFilterSortVariables reads that page's searchAndFilter.
     */
    int tabPageNumber = -1;
    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public String orgZviceID = null;

    public boolean showFavPromptOnExit = false;
    /**
     * First fully visible adapter position, recorded before a samePage rebuild so the list can
     * scroll back to it afterwards. -1 means nothing was recorded.
     */
    int visiblePosition = -1;

    ProgressBar progress_spinner;
    /**
     * Rebuilt on each list build. It holds one project id per project queued for offline caching.
     * Its size is compared with Constants.PROJECT_TO_BE_CACHED to cap how many projects are
     * queued, and the ids are joined with ", " for the cache progress query.
     */
    ArrayList<String> projectIds;

    CustomEditText txt_search;
    LinearLayout laySearchFilterSort;
    SearchFilterSortModel searchFilterSortModel;
    private Button btnFilterAndSort;
    /**
     * Scratch list of in-app search matches. It is reused and cleared on each search rather than
     * reallocated.
     */
    ArrayList<CardModel> cardArrayListTemp;
    /**
     * Mirror of the cards last added by a build, including any trailing dummy card. In-app search
     * filters this list, so it must be refilled whenever the adapter is refilled from JSON.
     */
    ArrayList<CardModel> cardArrayListMain = new ArrayList<>();

    /**
     * True while the adapter shows search results. Emptying the search box rebuilds the list from
     * cardsJsonMain only when this is true, then clears it.
     */
    boolean isSearchResult = false;
    private String auto_complete_url;
    private String auto_complete_method;
    /**
     * Request body for searches. It always carries a "searchQuery" key, set by the text watcher or
     * the filter dialog, and typingTimeout reads it when it runs.
     */
    JSONObject jsonObject;
    private boolean isTyping = false;
    /**
     * Debounce delay in milliseconds. Each keystroke removes the pending typingTimeout and posts
     * it again after this delay, so a search runs only after typing pauses for one second.
     */
    private final int TYPING_TIMEOUT = 1000;
    private final Handler timeoutHandler = new Handler();
    private Runnable typingTimeout;
    /**
     * Picasso keeps only a weak hold on a Target, so the target is stored in a field to keep it
     * reachable while an image load is in flight.
     */
    Target backgroundImageTarget;
    private LinearLayout layNoResultFound;
    private TextView no_results_pri_text;
    private TextView no_results_sec_text;

    /**
     * Set only by the offline-capable createInstance overload and not stored in the arguments.
     * fetchAndLoadDataFromAPI prefers it over getActivity(), and it is null again after the
     * fragment is recreated by the system.
     */
    private Context context; // For Offline

    /**
     * Tab URL whose offline copy is on screen. When it is set, it becomes the page key for offline
     * card interaction rows instead of the activity's current URL.
     */
    public String getCurrentTabURL() {
        return currentTabURL;
    }

    public void setCurrentTabURL(String currentTabURL) {
        this.currentTabURL = currentTabURL;
    }

    /**
     * True from the moment an offline copy of a tab is shown until a network answer for that tab
     * arrives or the user accepts the newer data from the snackbar.
     */
    public boolean isCurrentScreenHasOfflineData() {
        return currentScreenHasOfflineData;
    }

    public void setCurrentScreenHasOfflineData(boolean currentScreenHasOfflineData) {
        this.currentScreenHasOfflineData = currentScreenHasOfflineData;
    }

    /**
     * URL, method and body of the page fetch. A redirect answer overwrites all three, and the
     * fetch then runs again with the new values.
     */
    String fetchAfterLoadUrl;
    String fetchAfterLoadMethod;
    String fetchAfterLoadJsonData;
    /**
     * When false, a fetch-based fragment only attaches an empty adapter and grid in onCreateView.
     * The data then appears only after some caller invokes fetchAndLoadDataFromAPI.
     */
    boolean loadDataInitially = false;
    /**
     * samePage keeps the scroll position and rebuilds the page menu on each build. retainState
     * keeps the current layout manager, and in the list overload, together with samePage, it
     * appends new cards after the old ones instead of replacing them.
     */
    boolean samePage = false;
    boolean retainState = false;
    /**
     * Saved in the instance state. Once true, a recreated fragment rebuilds from the restored
     * cardsJsonMain in onCreateView instead of fetching again.
     */
    boolean dataLoadedInsideList = false;
    boolean isWorkflowTaskView = false;
    boolean isWorkflowTaskSubmissionView = false;
    /**
     * The list build sets this to false when a myTasks card has "locked" status. Only argument
     * reading in onCreateView sets it back to true, so the change also affects later cards and the
     * extra no-action flag on completed-task URLs.
     */
    boolean isWorkflowTaskSubmissionViewAndShowEditAction = true; // This param is used when Form Submitted | Viewed in Task List (done tasks list)
    boolean isTimeLineView = false;
    /**
     * Selects the wrap-height layout, suppresses the trailing dummy card and asks chart cards for
     * a reduced height.
     */
    boolean isOfTypeWrapHeight = false;
    /**
     * When true, neither onCreateOptionsMenu nor generatePageLevelMenu touches the host's menu.
     */
    boolean doNotChangeMenu = false;

    private HorizontalScrollView hScrollFilter;
    private LinearLayout hScrollFilterLayout;
    /**
     * Once tabs exist, the built-in myProjects and myTasks tab sets are not generated again. This
     * matters because generating them loads the first tab, which calls initializeCards again.
     */
    public boolean horizontalFilterMade = false;
    /**
     * Tab views in creation order. Their selected state is the only record of which tab is active,
     * and it is read through getCurrentlySelectTabFilter.
     */
    ArrayList<CustomTextView> allFilterTextViews;
    private boolean currentScreenHasOfflineData = false;
    private String currentTabURL = null;
    /**
     * The values "myProjects" and "myTasks" choose the built-in tabs, the empty-state texts and
     * the project caching. pageContextURL is the base that every built-in tab URL is made from.
     */
    private String pageContext;
    private String pageContextURL;

    CustomInformationDialog customShowHelpPopup;

    /**
     * Set to true once project caching starts in a list build, so callers can tell that a
     * percentage is being shown on the toolbar.
     */
    private boolean showProgressPercentage = false;
    /**
     * Cached JSON for the selected tab, or null. The tab's network callbacks use it to decide
     * between rendering the answer directly, offering it through a snackbar, or falling back to
     * the cached copy on failure.
     */
    String offline_response = null;

    /**
     * Polls the cache progress table while projects are being cached. Between checks it waits
     * projectCachedCheckedAfter milliseconds, which is 2000.
     */
    Handler projectsCachedTimeoutHandler = new Handler();
    Runnable projectCachedProgressTimeOut = null;
    long projectCachedCheckedAfter = 2000; // miliseconds

    public boolean isShowProgressPercentage() {
        return showProgressPercentage;
    }

    public void setShowProgressPercentage(boolean showProgressPercentage) {
        this.showProgressPercentage = showProgressPercentage;
    }

    /**
     * Empty constructor used by the framework on recreation. Only the arguments bundle and
     * savedInstanceState survive recreation, not the fields set by createInstance.
     */
    public CardsListFragment() {
    }

    /**
     * Builds a fragment around an already parsed response, with no arguments bundle. onCreateView
     * therefore skips all argument handling, and initializeCards(null JSON) parses to null and
     * falls back to apiResponseCardListSource. showActions is forced to true.
     */
    public static CardsListFragment createInstance(ApiResponseCardListSource apiResponseCardListSource, boolean isOfTypeWrapHeight, boolean doNotChangeMenu) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        cardsListFragment.apiResponseCardListSource = apiResponseCardListSource;
        cardsListFragment.isOfTypeWrapHeight = isOfTypeWrapHeight;
        cardsListFragment.doNotChangeMenu = doNotChangeMenu;
        cardsListFragment.showActions = true;
        return cardsListFragment;
    }

    /**
     * Pager variant. The "index" argument becomes tabPageNumber, so onCreateView builds with the
     * pager overload. Without "numColumns" the grid uses two spans.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int tabPageNumber) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        Bundle args = new Bundle();

        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("index", tabPageNumber);

        cardsListFragment.setArguments(args);
        return cardsListFragment;
    }

    /**
     * Pager variant that also carries the span count, the background and toolbar image URLs, and
     * the org id. bgimgurl triggers the background image load in onCreateView.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String toolbarbgimgurl, String orgZviceID, int tabPageNumber) {
        CardsListFragment cardsListFragment = new CardsListFragment();

        Bundle args = new Bundle();

        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);

        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", tabPageNumber);

        cardsListFragment.setArguments(args);
        return cardsListFragment;
    }

    /**
     * Fetch variant. It has no "cardsJson", so onCreateView takes the fetch path and calls the API
     * only when loadDataInitially is true. The context is stored in a field for offline use and is
     * not part of the bundle.
     */
    public static CardsListFragment createInstance(String fetchAfterLoadUrl, String fetchAfterLoadMethod,
                                                   String fetchAfterLoadJsonData, boolean samePage,
                                                   boolean retainState, int numColumns, String bgImgUrl,
                                                   String toolbarbgimgurl, String orgZviceID, int tabPageNumber, boolean loadDataInitially, boolean isTimeLineView, Context context) { // For Offline
        CardsListFragment cardsListFragment = new CardsListFragment();

        Bundle args = new Bundle();

        args.putString("fetchAfterLoadUrl", fetchAfterLoadUrl);
        args.putString("fetchAfterLoadMethod", fetchAfterLoadMethod);
        args.putString("fetchAfterLoadJsonData", fetchAfterLoadJsonData);

        args.putBoolean("loadDataInitially", loadDataInitially);
        args.putBoolean("isTimeLineView", isTimeLineView);

        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);

        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", tabPageNumber);

        cardsListFragment.setArguments(args);
        cardsListFragment.context = context; // For Offline
        return cardsListFragment;
    }

    /**
     * List variant with toolbar theme data. It puts no "index", so tabPageNumber stays -1 and the
     * list overload of initializeCards is used.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String toolbarbgimgurl, String toolBarThemeData, String orgZviceID) {
        CardsListFragment cardsListFragment = new CardsListFragment();

        Bundle args = new Bundle();

        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);

        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("toolBarThemeData", toolBarThemeData);
        args.putString("orgZviceID", orgZviceID);

        cardsListFragment.setArguments(args);

        return cardsListFragment;
    }

    private Menu menu;
    private MenuInflater menuInflater;

    /**
     * Clears the host menu, inflates menu_main and keeps the menu and inflater so
     * generatePageLevelMenu can rebuild later. The trailing else pairs with the inner if, so
     * cardsJsonMain is used only when arguments exist but hold no "cardsJson".
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (doNotChangeMenu)
            return;
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, menuInflater);

        this.menu.clear();
        menuInflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = menuInflater;

        Bundle args = getArguments();
        if (args != null)
            if (args.getString("cardsJson") != null)
                generatePageLevelMenu(args.getString("cardsJson"));
            else if (cardsJsonMain != null)
                generatePageLevelMenu(cardsJsonMain);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the toolbar menu for a page. It needs the menu and inflater kept by
     * onCreateOptionsMenu and returns early until then, which is why a fetched page calls it again
     * after its data arrives. It hides fixed items, adds one text item per page action, then adds
     * icon items for the "new" and "config" cards.
     */
    private void generatePageLevelMenu(String cardsJson) {
        if (doNotChangeMenu)
            return;

        if (menu == null)
            return;

        menu.clear();

        menuInflater.inflate(R.menu.menu_main, menu);
        // Progress, map and "me" items are hidden on every page, and the QR item follows
        // Constants.SHOW_QR_ON_MENU.
        menu.findItem(R.id.action_progress).setVisible(false);
        menu.findItem(R.id.action_map_view).setVisible(false);
        menu.findItem(R.id.action_me).setVisible(false);
        menu.findItem(R.id.action_scan_qr).setVisible(Constants.SHOW_QR_ON_MENU);

        // Show the search icon only on the app dashboard
        if (getActivity() instanceof MainActivity) {
            // Search appears only when the host reports it is showing the app's dashboard. The
            // host then wires its search view and, if configured, the notification item, using
            // businesstagid.
            if (((MainActivity) getActivity()).isDashBoardOfApp()) {
                menu.findItem(R.id.action_search).setVisible(true);
            } else {
                menu.findItem(R.id.action_search).setVisible(false);
            }

            ((MainActivity) getActivity()).setSearchViewMenu(menu);

            // Initialize Notification Menu
            if (Constants.NOTIFICATION_ON_TOP_BAR)
                ((MainActivity) getActivity()).setupNotificationOnTopBar(menu, businesstagid);
        }
        // With null JSON the menu keeps only the inflated base items.
        if (cardsJson != null) {
            try {
                // Parse errors, or a response whose elements list is missing, throw inside this
                // try. They are only printed, so the menu keeps whatever items were added before
                // the failure.
                ApiResponseCardListSource apiResListSrc = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);

                if (apiResListSrc != null)
                    if (apiResListSrc.data != null)
                        if (apiResListSrc.data.actions != null)
                            for (int i = 0; i < apiResListSrc.data.actions.size(); i++) {
                                InputWidgetDataSource inputWidgetDataSource = apiResListSrc.data.actions.get(i);

                                // Each page action becomes a plain text item whose click runs the
                                // action through MenuItemActionsListener.
                                menu.add(inputWidgetDataSource.title)
                                        .setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), apiResListSrc.data.actions.get(i)));
                            }

                // A card whose trimmed title equals the "new" string, ignoring case, or contains
                // the "config" string gets a toolbar icon. The list build skips these cards for
                // workflow businesses, so they then appear only in the toolbar.
                if (Constants.NEW_CARD_ON_TOPBAR || Constants.CONFIG_CARD_ON_TOPBAR) {
                    for (int i = 0; i < apiResListSrc.data.elements.size(); i++) {
                        if (checkTitleOnCard(apiResListSrc.data.elements.get(i), getString(R.string.newString), false))
                            addMenuFromCardOnTopBar(apiResListSrc.data.elements.get(i), i, R.mipmap.ic_action_add_circle_outline);

                        if (checkTitleOnCard(apiResListSrc.data.elements.get(i), getString(R.string.config), true))
                            addMenuFromCardOnTopBar(apiResListSrc.data.elements.get(i), i, R.mipmap.ic_action_settings);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns on options menu callbacks and restores what onSaveInstanceState wrote. The page JSON
     * comes back gzipped and only exists for fetched pages, and a failed ungzip leaves
     * cardsJsonMain null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restore the cards json saved before recreation
        if (savedInstanceState != null) {
            if (savedInstanceState.getByteArray("cardsJsonMain") != null) {
                try {
                    cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When this is true, onCreateView rebuilds from the restored JSON instead of fetching
            // again.
            dataLoadedInsideList = savedInstanceState.getBoolean("dataLoadedInsideList", false);
        }
    }

    /**
     * Inflates the wrap-height or normal layout, binds views, creates an empty adapter and then
     * chooses how to load. If data is restored or the JSON came in the arguments, it builds now.
     * If only a fetch URL exists, it attaches an empty grid and fetches only when asked.
     * Object-built fragments build from their object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (isOfTypeWrapHeight) {
            rootView = inflater.inflate(R.layout.fragment_cards_wrap_height, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_cards, container, false);
        }
        hScrollFilter = (HorizontalScrollView) rootView.findViewById(R.id.hScrollFilter);
        hScrollFilterLayout = (LinearLayout) rootView.findViewById(R.id.hScrollFilterLayout);

        laySearchFilterSort = (LinearLayout) rootView.findViewById(R.id.laySearchFilterSort);
        txt_search = (CustomEditText) rootView.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) rootView.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) rootView.findViewById(R.id.btnFilterAndSort);
        layNoResultFound = (LinearLayout) rootView.findViewById(R.id.layNoResultFound);
        no_results_pri_text = (TextView) rootView.findViewById(R.id.no_results_pri_text);
        no_results_sec_text = (TextView) rootView.findViewById(R.id.no_results_sec_text);

        cardsRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards_recycler_view);
        // The listener only asks the host to show its floating header. It returns false so the
        // RecyclerView still handles scrolling.
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });
        cardsRecyclerView.setHasFixedSize(true);

        Bundle args = getArguments();

        if (args != null) {
            // For example, an argument of 0 becomes 2, so a server sending zero columns still gets
            // a two-column grid.
            numColumns = args.getInt("numColumns", 2) != 0 ? args.getInt("numColumns", 2) : 2;
            showActions = args.getBoolean("showActions", true);
        }

        // The adapter starts empty. Builds fill it through add and removeAll, and
        // setLayoutManagerForRecyclerView attaches it.
        cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);

        // Applies a loaded bitmap as the list background. The checks cover a fragment that is
        // already detached when Picasso answers. A failed load leaves the background as it was.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null && cardsRecyclerView != null && getActivity() != null && getActivity().getResources() != null) {
                    Drawable d = new BitmapDrawable(getActivity().getResources(), bitmap);
                    cardsRecyclerView.setBackground(d);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        if (args != null) {
            bgImgUrl = args.getString("bgimgurl");

            // The image comes from the local cache, a download or the network, depending on
            // checkAndShowBackgroundImage.
            if (bgImgUrl != null) {
                checkAndShowBackgroundImage(bgImgUrl);
            }
            toolbarbgimgurl = args.getString("toolbarbgimgurl");
            toolBarThemeData = args.getString("toolBarThemeData");
            orgZviceID = args.getString("orgZviceID");
            showFavPromptOnExit = args.getBoolean("showFavPromptOnExit");
            businesstagid = args.getString("businesstagid");

            tabPageNumber = args.getInt("index", -1);

            fetchAfterLoadUrl = args.getString("fetchAfterLoadUrl");
            // Arguments JSON is used only when there is no fetch URL. A fetch fragment keeps what
            // onCreate restored, which is null on a first start.
            cardsJsonMain = fetchAfterLoadUrl == null ? args.getString("cardsJson") : cardsJsonMain;
            fetchAfterLoadMethod = args.getString("fetchAfterLoadMethod");
            fetchAfterLoadJsonData = args.getString("fetchAfterLoadJsonData");
            samePage = args.getBoolean("samePage");
            retainState = args.getBoolean("retainState");
            loadDataInitially = args.getBoolean("loadDataInitially");
            isTimeLineView = args.getBoolean("isTimeLineView", false); // for non TimeLine this isTimeLineView=false
            isWorkflowTaskView = args.getBoolean("isWorkflowTaskView", false);
            isWorkflowTaskSubmissionView = args.getBoolean("isWorkflowTaskSubmissionView", false);
            isWorkflowTaskSubmissionViewAndShowEditAction = args.getBoolean("isWorkflowTaskSubmissionViewAndShowEditAction", true);
            pageContext = args.getString("pageContext");
            pageContextURL = args.getString("pageContextURL");

            // Restored data or arguments JSON is built now. The pager overload is used only on a
            // first build with a tab index. After recreation, restored JSON always goes through
            // the list overload, even for a tab.
            if (dataLoadedInsideList || fetchAfterLoadUrl == null) {
                if (tabPageNumber != -1 && !dataLoadedInsideList) {
                    initializeCards(cardsJsonMain, samePage, retainState, tabPageNumber, false);
                } else {
                    initializeCards(cardsJsonMain, samePage, retainState, false);
                }

                // Marks the list as loaded so a later recreation rebuilds from saved JSON instead
                // of repeating the work.
                dataLoadedInsideList = true;

                // Runs after the build because initSearchFilterSortVariables parses cardsJsonMain
                // to find the search/filter/sort model.
                setupDecorationAndSearchFilterSort();
            } else {
                // The fetch path attaches the empty adapter and a grid now, so the list has a
                // layout manager before any data or restored scroll state arrives.
                cardsRecyclerView.setAdapter(cardAdapter);
                setLayoutManagerForRecyclerView(numColumns);

                if (loadDataInitially) {
                    fetchAndLoadDataFromAPI();
                }
            }
        }

        // Only the first createInstance overload sets this object. Since such a fragment has no
        // arguments, cardsJsonMain is null here and the build uses the object.
        if (apiResponseCardListSource != null) {
            initializeCards(cardsJsonMain, false, false, false);
        }

        return rootView;
    }

    /**
     * Shows a cancelable information dialog and dims the screen behind it to 75 percent.
     */
    public void showHelpInformationPopup(String customPopupTitle, String infoMsg) {
        customShowHelpPopup = new CustomInformationDialog(getActivity(), customPopupTitle, infoMsg);
        customShowHelpPopup.setCancelable(true);
        WindowManager.LayoutParams wmlp = customShowHelpPopup.getWindow().getAttributes();
        wmlp.dimAmount = 0.75f;
        customShowHelpPopup.getWindow().setAttributes(wmlp);
        customShowHelpPopup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        customShowHelpPopup.show();
    }

    /**
     * Fetches the page, follows redirect answers and builds the list from the final answer. For a
     * MainActivity host, the selected user context is appended as a "users" query value. "/cards"
     * becomes "/cards?users={...}" and "/cards?x=1" becomes "/cards?x=1&users={...}", and timeline
     * views also get "&light=true".
     */
    public void fetchAndLoadDataFromAPI() {
        // The user context goes on a copy, so a later call starts again from the page URL.
        String url = fetchAfterLoadUrl;
        if (getActivity() instanceof MainActivity) {
            try {
                JSONObject usersJson = new JSONObject();
                usersJson.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                Uri builtUri = Uri.parse(url);
                Set<String> params = builtUri.getQueryParameterNames();

                if (params.size() == 0) {
                    url = url.concat("?users=").concat(usersJson.toString());
                    if (isTimeLineView)
                        url = url.concat("&light=true");
                } else {
                    url = url.concat("&users=").concat(usersJson.toString());
                    if (isTimeLineView)
                        url = url.concat("&light=true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The field context, set only by the offline-capable factory, is preferred over the
        // activity as the context for the request.
        TwigmeAPI.fetch(context != null ? context : getActivity(), url, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() { // For Offline
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    // Set before parsing, so it is true even when the answer redirects or fails to
                    // parse.
                    dataLoadedInsideList = true;
                    JSONObject jsonObject = new JSONObject(result.getResponseText());

                    // A redirect answer replaces the URL, method and body, and the method calls
                    // itself. The user context is appended afresh because each call starts from
                    // fetchAfterLoadUrl, and each redirect answer causes one more request.
                    if (jsonObject.has("is_redirect") && jsonObject.getBoolean("is_redirect")) {
                        fetchAfterLoadUrl = jsonObject.getString("redirect_url");
                        fetchAfterLoadMethod = jsonObject.getString("redirect_method");
                        fetchAfterLoadJsonData = jsonObject.has("redirect_json_data") ? jsonObject.getString("redirect_json_data") : null;

                        fetchAndLoadDataFromAPI();
                    } else {
                        // The answer is stored before building, so the menu, search setup and
                        // saved state all see the same JSON.
                        cardsJsonMain = result.getResponseText();
                        initializeCards(result.getResponseText(), samePage, retainState, false);
                        // A fetched page gets its page-level menu from the answer, as a page
                        // created with its JSON gets it in onCreateOptionsMenu.
                        generatePageLevelMenu(cardsJsonMain);

                        // Decoration and the search bar are set up only after the cards exist,
                        // because they read cardsJsonMain.
                        setupDecorationAndSearchFilterSort();

                        // To remove Keyboard after view loaded
                        Utils.hideKeyboard(getActivity());

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).expandToolBar(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // On failure the spinner is hidden and the message shown as a toast. The list
                // keeps whatever it showed before.
                progress_spinner.setVisibility(View.GONE);
                Utils.showToast(getContext(), result.getFailureMessage() + "");
            }
        });
    }

    /**
     * Runs after each build. It adds divider decoration for flat layouts, wires the
     * filter-and-sort button to a dialog, then reads the search/filter/sort model from
     * cardsJsonMain and sets up the search bar. The two steps at the end must run in that order,
     * because the second one reads the model the first one stores.
     */
    private void setupDecorationAndSearchFilterSort() {
        // Removing existing decorations first means repeated loads leave exactly one divider
        // decoration on the list.
        if (isFlatLayout) {
            // A reload replaces the divider decoration that an earlier load added.
            while (cardsRecyclerView.getItemDecorationCount() > 0)
                cardsRecyclerView.removeItemDecorationAt(0);
            cardsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 2, numColumns, showFlatLayoutWithBorder, false));
        }

        btnFilterAndSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits the model from the current page. On apply, the result is
                // deep-cloned, so the stored model is separate from the dialog's object.
                FilterSortDialog filterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                filterSortDialog.setCancelable(true);
                WindowManager.LayoutParams wmlp = filterSortDialog.getWindow().getAttributes();
                wmlp.dimAmount = 0.75f;
                filterSortDialog.getWindow().setAttributes(wmlp);
                filterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                filterSortDialog.getWindow().setGravity(Gravity.CENTER);
                filterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
                    @Override
                    public void onApplyFilterPressed(SearchFilterSortModel filterSortModel) {
                        searchFilterSortModel = filterSortModel.deepClone();

                        try {
                            // The request body starts from the search model's jsondata unless that
                            // is null or the literal text "null". It then gets the current search
                            // text as "searchQuery".
                            if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                            } else {
                                jsonObject = new JSONObject();
                            }

                            jsonObject.put("searchQuery", txt_search.getText().toString());
                            // Runs the pending search after 100 ms instead of waiting for the
                            // typing delay. typingTimeout exists by then, because
                            // initializeSearchFilterSortElements runs right after this listener is
                            // set.
                            timeoutHandler.postDelayed(typingTimeout, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                filterSortDialog.show();
            }
        });

        // Variables first: initializeSearchFilterSortElements reads the searchFilterSortModel that
        // initSearchFilterSortVariables stores.
        initSearchFilterSortVariables(tabPageNumber);
        initializeSearchFilterSortElements();
    }

    /**
     * Finds the list in the activity's own layout and returns when it is absent. Otherwise it sets
     * a grid with span rules and 10 ms item animations, and creates an adapter only if none is
     * attached.
     */
    private void initViews() {
        // Recycler View
        cardsRecyclerView = (RecyclerView)
                getActivity().findViewById(R.id.cards_recycler_view);

        if (cardsRecyclerView == null)
            return;
        cardsRecyclerView.setHasFixedSize(true);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), numColumns);
        // Full-width cards and adapter card types 1 and 2 take the whole row, and every other card
        // takes one span. With numColumns 2, two ordinary cards share a row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                CardModel cardModel = cardAdapter.getItem(position);

                if (cardModel.isFullWidthCard())
                    return numColumns;

                int cardTypeValue = cardAdapter.getCardType(cardModel);

                switch (cardTypeValue) {

                    case 1:
                        return numColumns;

                    case 2:
                        return numColumns;

                    default:
                        return 1;
                }
            }
        });
        cardsRecyclerView.setLayoutManager(mLayoutManager);
        cardsRecyclerView.setItemAnimator(new SlideInUpAnimator());
        cardsRecyclerView.getItemAnimator().setAddDuration(10);
        cardsRecyclerView.getItemAnimator().setRemoveDuration(10);
        cardsRecyclerView.getItemAnimator().setMoveDuration(10);
        cardsRecyclerView.getItemAnimator().setChangeDuration(10);

        //Initialise adapter if its needed
        if (cardsRecyclerView.getAdapter() == null) {
            cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);
            cardsRecyclerView.setAdapter(cardAdapter);
        }
    }

    /**
     * List overload. It parses the response, sets up tabs and the theme, filters and orders
     * elements for workflow pages, copies each into a CardModel and queues active projects for
     * offline caching. It also records card offline rows, adds entry, middle and exit cards plus a
     * trailing dummy card, and restores the scroll position. It returns early when a built-in tab
     * set is created, because loading the tab rebuilds the list.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainState, boolean isSearch) {
        // Hides the empty-state view at the start, so every build begins with the list visible.
        // Later branches show the empty state again when needed.
        noResultFoundVisibility(false, null, null);
        // The position is taken before the adapter changes, so the list can scroll back after new
        // cards replace or extend the old ones.
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardsJson);
        }
        // A new layout manager also reattaches the adapter and resets scrolling. This is why
        // samePage builds record visiblePosition first.
        if (!retainState) {
            setLayoutManagerForRecyclerView(numColumns);
        }

        // Wrap-height lists get no trailing dummy card. A "nextcard" element also turns it off
        // below.
        boolean addDummyCard = !isOfTypeWrapHeight;

        if (cardAdapter == null)
            return;
        try {
            // Gson returns null for null or empty input.
            ApiResponseCardListSource apiResCardListSrc = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);

            // The parsed object is used when the JSON is null or empty. The help popup below then
            // appears only for a first, non-samePage, non-retained build of a myTasks page that
            // has cards and a non-blank configured message.
            if (apiResCardListSrc == null)
                apiResCardListSrc = apiResponseCardListSource;

            // Showing information popup on initializeCards for myTasks screen
            if (Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN != null)
                if (Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN.trim().length() > 0)
                    if (!samePage && !retainState)
                        if (pageContext != null)
                            if (pageContext.equals("myTasks") && apiResCardListSrc != null)
                                if (apiResCardListSrc.data != null)
                                    if (apiResCardListSrc.data.elements != null)
                                        if (apiResCardListSrc.data.elements.size() > 0)
                                            showHelpInformationPopup(getString(R.string.menu_help), Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN.replace("\n", "<br>"));

            // For Theme
            if (apiResCardListSrc != null) {
                // Tabs sent by the server take priority. Built-in tabs are made only for
                // myProjects and myTasks, and only when no tabs exist yet.
                if (apiResCardListSrc.data != null) {
                    if (apiResCardListSrc.data.horizontalFilterArr != null) {
                        setupHorizontalFilter(apiResCardListSrc.data.horizontalFilterArr);
                    } else {
                        // Builds Active and Completed tabs for myProjects. Each URL adds an
                        // encoded "filter" status list and, for a MainActivity host, "&" plus the
                        // user context. For example, "/projects" becomes
                        // "/projects?filter=...&...". The method returns because
                        // setupHorizontalFilter loads the first tab itself.
                        if (pageContext != null && (pageContext.equals("myProjects") && !horizontalFilterMade)) {
                            ArrayList<HorizontalTopFilterModel> horizontalTopFilterModelArrayList = new ArrayList<>();

                            HorizontalTopFilterModel active = new HorizontalTopFilterModel();
                            String query_connector = "?";
                            Uri builtUri = Uri.parse(pageContextURL);
                            Set<String> params = builtUri.getQueryParameterNames();

                            if (params.size() > 0) {
                                query_connector = "&";
                            }
                            // The user context starts with "&" because it always follows the
                            // filter parameter. It is empty when the host is not MainActivity.
                            String userIdentity = getActivity() instanceof MainActivity ? "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData())) : "";
                            active.setLabel(getContext().getString(R.string.active));
                            active.setValue("activeProject");
                            active.setUrl(pageContextURL + query_connector + "filter=" + Utils.URLEncodeString("{\"status\":[\"Active\",\"Active (Delayed)\"]}") + userIdentity);
                            active.setMethod("GET");
                            horizontalTopFilterModelArrayList.add(active);

                            HorizontalTopFilterModel completed = new HorizontalTopFilterModel();
                            completed.setLabel(getContext().getString(R.string.completed));
                            completed.setValue("completedProject");
                            completed.setUrl(pageContextURL + query_connector + "filter=" + Utils.URLEncodeString("{\"status\":[\"Completed\"]}") + userIdentity);
                            completed.setMethod("GET");
                            horizontalTopFilterModelArrayList.add(completed);

                            setupHorizontalFilter(horizontalTopFilterModelArrayList);
                            return;
                        } else if (pageContext != null && (pageContext.equals("myTasks") && !horizontalFilterMade)) {
                            String whichFilterClick = null;
                            Uri builtUri = Uri.parse(pageContextURL);
                            Set<String> params = builtUri.getQueryParameterNames();
                            for (String queryParameterName : params) {
                                if (queryParameterName != null && queryParameterName.equalsIgnoreCase("filter")) {
                                    String queryData = builtUri.getQueryParameter(queryParameterName);
                                    if (queryData != null && (queryData.contains("match_tags") && queryData.contains("Deals"))) {
                                        whichFilterClick = "Deal";
                                    } else if (queryData != null && (queryData.contains("match_tags") && queryData.contains("Pitch"))) {
                                        whichFilterClick = "Pitch";
                                    }
                                }
                            }
                            if (whichFilterClick != null) {
                                setupHorizontalFilter(getDealsPitchFilters(whichFilterClick));
                            }
                            return;
                        }
                    }

                    // The theme can only turn flat layout, borders and timeline view on. Because
                    // the fields persist, the settings carry over to later builds in this
                    // fragment.
                    if (apiResCardListSrc.data.custom_theme != null) {
                        CustomThemeModel customThemeModel = apiResCardListSrc.data.custom_theme;
                        if (customThemeModel.isFlat()) {
                            isFlatLayout = true;
                        }
                        if (customThemeModel.isShowBorder()) {
                            showFlatLayoutWithBorder = true;
                        }

                        if (customThemeModel.isTimeLineView()) {
                            isTimeLineView = true;
                        }
                    }
                }
            }

            // With retainState the old cards may stay, as decided below. The adapter's "next" card
            // is removed first, so new cards follow the old ones directly.
            if (retainState) {
                cardAdapter.removeNextCard();
            }

            // A response without elements shows the default empty state and adds only the dummy
            // card. cardArrayListMain is not cleared here, and samePage still restores the scroll
            // position.
            if (apiResCardListSrc == null || apiResCardListSrc.data == null || apiResCardListSrc.data.elements == null) {
                noResultFoundVisibility(true, null, null);

                if (addDummyCard && !Constants.isFlatLayout) {
                    CardModel dummyCard = getNewDummyCard();
                    cardAdapter.add(dummyCard, -1);
                    cardArrayListMain.add(dummyCard);
                    cardAdapter.setLastCardIsDummyCard(true);
                }

                if (samePage) {
                    scrollToLastVisibleCard(visiblePosition);
                }
                return;
            }

            // A normal load clears the adapter unless both retainState and samePage are set. With
            // both set, the new page is appended. An empty element list then shows a
            // context-specific empty message.
            if (!isSearch) {
                if (!retainState || !samePage) {
                    cardAdapter.removeAll();
                    if (apiResCardListSrc.data.elements.size() == 0 && pageContext != null) {
                        if (pageContext.equals("myProjects")) {
                            noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundActive), null);
                        } else if (pageContext.equals("myTasks")) {
                            noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                        } else {
                            noResultFoundVisibility(true, getContext().getString(R.string.no_results_pri_text), null);
                        }
                    }
                }
            } else {
                // Search results always replace the list. Empty results show a message only on
                // myProjects and myTasks pages.
                cardAdapter.removeAll();
                isSearchResult = true;

                if (apiResCardListSrc.data.elements.size() == 0) {
                    if (pageContext != null && pageContext.equals("myProjects")) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundTitle), null);
                    } else if (apiResCardListSrc.data.elements.size() == 0 && (pageContext != null && pageContext.equals("myTasks"))) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                    }
                }
            }

            // Entry and exit cards are held aside so they can be placed first and last. Every
            // other card keeps its response order in tempCardModel.
            CardModel entryCardModel = null, exitCardModel = null;
            //Temp ArrayList
            ArrayList<CardModel> tempCardModel = new ArrayList<>();

            if (cardArrayListMain == null)
                cardArrayListMain = new ArrayList<>();
            else
                cardArrayListMain.clear();

            // Both collections are rebuilt on each list build, so only projects from this response
            // are queued and counted.
            projectIds = new ArrayList<>();
            ArrayList<ProjectTaskFormUrlDetails> projectTaskUrls = new ArrayList<>();
            for (int i = 0; i < apiResCardListSrc.data.elements.size(); i++) {
                // The filtering and rewriting below applies only to workflow-type businesses.
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    // Cards already promoted to toolbar icons by generatePageLevelMenu are left
                    // out of the list.
                    if (Constants.NEW_CARD_ON_TOPBAR && checkTitleOnCard(apiResCardListSrc.data.elements.get(i), getString(R.string.newString), false)) {
                        continue;
                    }

                    if (Constants.CONFIG_CARD_ON_TOPBAR && checkTitleOnCard(apiResCardListSrc.data.elements.get(i), getString(R.string.config), true)) {
                        continue;
                    }

                    // In task views, only form cards whose titles start with ENTRY or EXIT are
                    // kept, ignoring case. Cards of other types pass through.
                    if (isWorkflowTaskView) {
                        if (apiResCardListSrc.data.elements.get(i).getCardType().equals("formcard")) {
                            if (!(apiResCardListSrc.data.elements.get(i).getTitle().toUpperCase().startsWith("ENTRY")) && !(apiResCardListSrc.data.elements.get(i).getTitle().toUpperCase().startsWith("EXIT")))
                                continue;
                        }
                    }

                    // In timeline views, a text card with actions and workflow metadata gets its
                    // actions replaced by one hidden FETCH action. On card click it POSTs to the
                    // workflow task view, with body {tagsKey: "task,estimate"}. For example, task
                    // "Design" and estimate "estimate::3d" give "Design,3d". A missing task gives
                    // ",3d".
                    if (isTimeLineView) {
                        if (apiResCardListSrc.data.elements.get(i).getCardType().equals("textcard")) {
                            if (apiResCardListSrc.data.elements.get(i).getInputWidgetDataSources() != null) {
                                if (apiResCardListSrc.data.elements.get(i).getWfMetaData() != null) {
                                    InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
                                    inputWidgetDataSource.setActionType("FETCH");
                                    inputWidgetDataSource.setTitle("");
                                    inputWidgetDataSource.setActionUrl(Constants.WORKFLOW_VIEW_TASKS.concat("isWorkFlowTasksView=true"));
                                    inputWidgetDataSource.setMethod("POST");
                                    inputWidgetDataSource.setCallOnCardClick("1");
                                    inputWidgetDataSource.setVisibility(false);

                                    String taskFormName = "";
                                    try {
                                        // A metadata parse failure is only printed. The card then
                                        // keeps the FETCH action with no data.
                                        WFMetadataModel wfMetadataModel = new Gson().fromJson(apiResCardListSrc.data.elements.get(i).getWfMetaData(), WFMetadataModel.class);
                                        if (wfMetadataModel.getTags() != null) {
                                            if (wfMetadataModel.getTags().getTask() != null) {
                                                taskFormName = wfMetadataModel.getTags().getTask();
                                            }
                                            if (wfMetadataModel.getTags().getEstimate() != null) {
                                                taskFormName = taskFormName.concat(",").concat(wfMetadataModel.getTags().getEstimate().replace("estimate::", ""));
                                            }
                                            try {
                                                JSONObject taskFormNameJson = new JSONObject();
                                                String wfTagsKey = wfMetadataModel.getTagsObjectKey();
                                                taskFormNameJson.put(wfTagsKey, taskFormName);
                                                inputWidgetDataSource.setData(taskFormNameJson.toString());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    InputWidgetDataSource[] inputWidgetDataSources = {inputWidgetDataSource};
                                    apiResCardListSrc.data.elements.get(i).setInputWidgetDataSources(inputWidgetDataSources);
                                }
                            }
                        }
                    }
                }

                // Each element is copied into a new CardModel, and the setters below carry over
                // the remaining fields. A field added to the response model has to be copied here,
                // and in the pager overload, to reach the adapter.
                CardModel card = new CardModel(
                        apiResCardListSrc.data.elements.get(i).getTagId(),
                        apiResCardListSrc.data.elements.get(i).getCardType(),
                        apiResCardListSrc.data.elements.get(i).getTitle(),
                        apiResCardListSrc.data.elements.get(i).getTitleIcon(),
                        apiResCardListSrc.data.elements.get(i).getSubTitle(),
                        apiResCardListSrc.data.elements.get(i).getShowContent(),
                        apiResCardListSrc.data.elements.get(i).getContent(),
                        apiResCardListSrc.data.elements.get(i).getYouTubeUrl(),
                        apiResCardListSrc.data.elements.get(i).getYouTubeThumbnailUrl(),
                        apiResCardListSrc.data.elements.get(i).getVideoUrl(),
                        apiResCardListSrc.data.elements.get(i).getImageThumbsUrls(),
                        apiResCardListSrc.data.elements.get(i).getImageUrls(),
                        apiResCardListSrc.data.elements.get(i).getUrl(),
                        apiResCardListSrc.data.elements.get(i).getMethod(),
                        apiResCardListSrc.data.elements.get(i).getCardsJsonUrl(),
                        apiResCardListSrc.data.elements.get(i).getShowHeader(),
                        apiResCardListSrc.data.elements.get(i).getBackgroundImageUrl(),
                        apiResCardListSrc.data.elements.get(i).getLatLong(),
                        apiResCardListSrc.data.elements.get(i).getAddress(),
                        apiResCardListSrc.data.elements.get(i).getImageCaptions());

                // Cards in the upcoming tasks tab get no actions
                boolean skipCardActions;
                // In a workflow myTasks list, actions are skipped while the upcomingTask tab is
                // selected. Checking the other tabs, a card with "locked" status sets
                // isWorkflowTaskSubmissionViewAndShowEditAction to false. Outside myTasks, actions
                // are skipped when that field is false.
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS && pageContext != null && pageContext.equals("myTasks")) {
                    skipCardActions = false;
                    for (CustomTextView customTextView : allFilterTextViews) {
                        if (customTextView.isSelected() && customTextView.getHorizontalTopFilterModel().getValue().equals("upcomingTask")) {
                            skipCardActions = true;
                        } else {
                            if (apiResCardListSrc.data.elements.get(i).getCardMetaModel() != null && apiResCardListSrc.data.elements.get(i).getCardMetaModel().getStatus() != null &&
                                    apiResCardListSrc.data.elements.get(i).getCardMetaModel().getStatus().equalsIgnoreCase("locked")) {
                                isWorkflowTaskSubmissionViewAndShowEditAction = false;
                            }
                        }
                    }
                } else {
                    skipCardActions = !isWorkflowTaskSubmissionViewAndShowEditAction;
                }

                // The helper calls change the source element's actions in place, so they must run
                // before the actions are copied onto the card.
                if (!skipCardActions) {
                    setOnClickActionForCompletedTaskListCard(apiResCardListSrc.data.elements.get(i));
                    if (isWorkflowTaskSubmissionView) {
                        setActionsOnFormSubmissionCardInTaskSubmissionView(apiResCardListSrc.data.elements.get(i));
                    }

                    card.setInputWidgetDataSources(apiResCardListSrc.data.elements.get(i).getInputWidgetDataSources());

                    // Only cards of a saveOffline response on myProjects with the active tab
                    // selected are queued for caching. Queuing stops once projectIds reaches
                    // Constants.PROJECT_TO_BE_CACHED.
                    if (apiResCardListSrc.saveOffline && pageContext != null && (pageContext.equals("myProjects") && getCurrentlySelectTabFilter() != null && (getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals("activeProject") && projectIds.size() < Constants.PROJECT_TO_BE_CACHED))) {
                        ProjectTaskFormUrlDetails projectTaskFormUrlDetails = Utils.getOnClickProjectCardUrl(apiResCardListSrc.data.elements.get(i), String.valueOf(apiResCardListSrc.data.elements.get(i).getWid()));
                        if (projectTaskFormUrlDetails != null) {
                            String tempUrlString = projectTaskFormUrlDetails.getUrl();
                            // Joins the user context to the project's detail URL with the right
                            // separator. "/p/7" becomes "/p/7?ctx" and "/p/7?x=1" becomes
                            // "/p/7?x=1&ctx". An empty context adds nothing.
                            String query_connector = "?";

                            Uri builtUri = Uri.parse(projectTaskFormUrlDetails.getUrl());
                            Set<String> params = builtUri.getQueryParameterNames();

                            if (params.size() > 0) {
                                query_connector = "&";
                            }
                            String userIdentity = getActivity() instanceof MainActivity ? query_connector.concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData())) : "";
                            projectTaskFormUrlDetails.setUrl(tempUrlString + userIdentity);
                            projectTaskUrls.add(projectTaskFormUrlDetails);

                            // Each cached project queues four URLs: its details plus active,
                            // upcoming and completed task pages. Five projects queue 20 URLs. The
                            // status URLs already have a query, so the user context joins with "&".
                            String pageUserIdentity = userIdentity.replace("?", "&");
                            projectTaskUrls.add(new ProjectTaskFormUrlDetails(tempUrlString + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}") + pageUserIdentity, projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksActive", projectTaskFormUrlDetails.getProjectId()));
                            projectTaskUrls.add(new ProjectTaskFormUrlDetails(tempUrlString + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Assigned\"]}") + pageUserIdentity, projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksUpcoming", projectTaskFormUrlDetails.getProjectId()));
                            projectTaskUrls.add(new ProjectTaskFormUrlDetails(tempUrlString + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}") + pageUserIdentity, projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksCompleted", projectTaskFormUrlDetails.getProjectId()));
                            // One id per queued project. This is the count the cap above checks,
                            // and the cache progress poll uses these ids.
                            projectIds.add(projectTaskFormUrlDetails.getProjectId());
                        }
                    }
                }

                card.setWid(apiResCardListSrc.data.elements.get(i).getWid());
                card.setImageActions(apiResCardListSrc.data.elements.get(i).getImageActions());
                card.setShifted(apiResCardListSrc.data.elements.get(i).isShifted());
                card.setValidity(apiResCardListSrc.data.elements.get(i).getValidity());
                card.setFullWidthCard(apiResCardListSrc.data.elements.get(i).isFullWidthCard());
                card.setCardIcon(apiResCardListSrc.data.elements.get(i).getCardIcon());
                card.setCardColor(apiResCardListSrc.data.elements.get(i).getCardColor());
                card.setCtUrl(apiResCardListSrc.data.elements.get(i).getCtUrl());
                card.setCtMethod(apiResCardListSrc.data.elements.get(i).getCtMethod());
                card.setCtJsonData(apiResCardListSrc.data.elements.get(i).getCtJsonData());
                // Flat layouts force a zero margin so cards sit edge to edge. Otherwise the server
                // margin is used.
                if (isFlatLayout) {
                    card.setMargin("0");
                } else {
                    card.setMargin(apiResCardListSrc.data.elements.get(i).getMargin());
                }
                card.setInTimeLineView(isTimeLineView);
                card.setJsonData(apiResCardListSrc.data.elements.get(i).getJsonData());
                card.setIsShowActions(showActions);
                card.setColumns(numColumns);
                card.setIsBusiness(apiResCardListSrc.data.elements.get(i).getIsBusiness());
                card.setData(apiResCardListSrc.data.elements.get(i).getData());
                card.setSamePage(samePage);
                card.setRetainState(retainState);
                card.setCardHeaderModel(apiResCardListSrc.data.elements.get(i).getCardHeaderModel());
                card.setCardFooterModel(apiResCardListSrc.data.elements.get(i).getCardFooterModel());
                card.setCarouselPlaceHolderMessage(apiResCardListSrc.data.elements.get(i).getCarouselPlaceHolderMessage());
                card.setCarouselCardNumberOfVisibleColumns(apiResCardListSrc.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                card.setCardPercentageWidth(apiResCardListSrc.data.elements.get(i).getCardPercentageWidth());
                card.setCardPercentageHeight(apiResCardListSrc.data.elements.get(i).getCardPercentageHeight());
                card.setGroupActions(apiResCardListSrc.data.elements.get(i).getGroupActions());
                card.setLayoutType(apiResCardListSrc.data.elements.get(i).getLayoutType());
                card.setLabels(apiResCardListSrc.data.elements.get(i).getLabels());
                card.setQrData(apiResCardListSrc.data.elements.get(i).getQrData());
                card.setCommentsSection(apiResCardListSrc.data.elements.get(i).getCommentsSection());

                card.setLocTracCheckLastNPoints(apiResCardListSrc.data.elements.get(i).getLocTracCheckLastNPoints());
                card.setSections(apiResCardListSrc.data.elements.get(i).getSections());
                card.setMoreContent(apiResCardListSrc.data.elements.get(i).getMoreContent());
                card.setUpperGroupActions(apiResCardListSrc.data.elements.get(i).getUpperGroupActions());
                card.setLowerGroupActions(apiResCardListSrc.data.elements.get(i).getLowerGroupActions());
                card.setTextCardHorizontal(apiResCardListSrc.data.elements.get(i).isTextCardHorizontal());
                card.setlIndicatorColor(apiResCardListSrc.data.elements.get(i).getlIndicatorColor());
                card.setTitleSize(apiResCardListSrc.data.elements.get(i).getTitleSize());
                card.setChartData(apiResCardListSrc.data.elements.get(i).getChartData());
                card.setCardInteraction(apiResCardListSrc.data.elements.get(i).getCardInteraction());
                card.setVerticalActions(apiResCardListSrc.data.elements.get(i).getVerticalActions());
                card.setVerticalActionsCardType(apiResCardListSrc.data.elements.get(i).isVerticalActionsCardType());
                card.setvActionsDefVisible(apiResCardListSrc.data.elements.get(i).getvActionsDefVisible());
                card.setToplndicatorColor(apiResCardListSrc.data.elements.get(i).getToplndicatorColor());
                // Submission views never allow expand/collapse, whatever the element says.
                card.setExpandCollapseType(!isWorkflowTaskSubmissionView && apiResCardListSrc.data.elements.get(i).isExpandCollapseType());
                card.setCardExpand(apiResCardListSrc.data.elements.get(i).isCardExpand());
                card.setTimeLineActive(apiResCardListSrc.data.elements.get(i).getTimeLineActive());
                card.setShowMoreLessLowerCards(apiResCardListSrc.data.elements.get(i).isShowMoreLessLowerCards());
                card.setWfMetaData(apiResCardListSrc.data.elements.get(i).getWfMetaData());
                card.setCardInTabTableIndex(apiResCardListSrc.data.elements.get(i).getCardInTabTableIndex());
                card.setWorkflowTaskView(isWorkflowTaskView);
                card.setWorkflowTaskSubmissionView(isWorkflowTaskSubmissionView);

                card.setSaveCardOffline(apiResCardListSrc.data.elements.get(i).isSaveCardOffline()); // For Offline Interaction Cards

                //// Setting true to decrease the height of chart card
                if (isOfTypeWrapHeight)
                    card.setReduceChartCardHeight(true);

                // Only pager tabs set a page number. List pages leave the card's default.
                if (tabPageNumber != -1)
                    card.setTabPageNumber(tabPageNumber);

                // A "nextcard" element turns off the trailing dummy card.
                if (card.getCardType().equals("nextcard"))
                    addDummyCard = false;

                // Apply the flat layout settings to carousel cards
                if (apiResCardListSrc.data.elements.get(i).getCardType().equals("carouselcard")) {
                    card.setFlatLayout(isFlatLayout);
                    card.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                }

                // A single card is shown full width
                if (apiResCardListSrc.data.elements.size() == 1) {
                    // The count includes elements skipped above. Two elements, one of them a
                    // toolbar "new" card, leave one visible card that is not forced to full width.
                    card.setFullWidthCard(true);
                }

                // Entry card goes first and exit card goes last
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && card.getTitle() != null && card.getTitle().toUpperCase().startsWith("ENTRY")) {
                    // When several titles start with ENTRY, or with EXIT below, the last one is
                    // kept and the earlier ones are not shown.
                    entryCardModel = card;
                } else if (Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && card.getTitle() != null && card.getTitle().toUpperCase().startsWith("EXIT")) {
                    exitCardModel = card;
                } else {
                    tempCardModel.add(card);
                }

                // For Offline Interaction Cards
                String pageUrl;
                // Offline card rows are keyed by the tab URL when an offline tab is showing, and
                // by the activity's current URL otherwise.
                if (getCurrentTabURL() != null) {
                    pageUrl = getCurrentTabURL();
                } else {
                    pageUrl = getPageURL();
                }
                String cardId = String.valueOf(apiResCardListSrc.data.elements.get(i).getCardId());

                // Only cards flagged for offline saving, with a page key and a positive card id,
                // get a stored row. Each such card opens and closes its own database helper.
                if (card.isSaveCardOffline() && pageUrl != null && apiResCardListSrc.data.elements.get(i).getCardId() > 0) {
                    OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
                    offlineDbHelper.open();
                    // A row id of 0 or less means no entry exists yet for this page and card id,
                    // so one is created. Otherwise it is updated with the card's current JSON.
                    long rowId = offlineDbHelper.checkEntryAlreadyExists("table_card_interaction_offline_table", pageUrl, null, null, cardId);

                    if (rowId <= 0)
                        offlineDbHelper.createOfflineCardInteractionEntry(pageUrl, cardId, getCardValue(card), "", "", "");
                    else {
                        offlineDbHelper.updateOfflineCardInteractionEntry(pageUrl, cardId, getCardValue(card), "", "", "");
                        // Unsynced changes stored for this card are attached to it. While the
                        // retry count is below 5, for example 4, the card is shown without
                        // actions. At 5 or more its actions are kept.
                        SyncDataModel unsyncDataOnCard = offlineDbHelper.getCardUnSyncDataInteractionEntry(pageUrl, cardId);
                        if (unsyncDataOnCard != null) {
                            card.setOfflineUnSyncDataOnCard(unsyncDataOnCard);

                            if (unsyncDataOnCard.getSyncRetryCount() < 5)
                                card.setInputWidgetDataSources(null);
                        }
                    }
                    offlineDbHelper.close();
                }
            }

            // Add Other Cards in List
            if (entryCardModel != null) {
                // Cards go into the adapter and cardArrayListMain in the same order: entry, then
                // the rest, then exit. This keeps search results in display order.
                cardAdapter.add(entryCardModel, -1);
                cardArrayListMain.add(entryCardModel);
            }
            for (CardModel cardModel : tempCardModel) {
                cardAdapter.add(cardModel, -1);
                cardArrayListMain.add(cardModel);
            }
            if (exitCardModel != null) {
                cardAdapter.add(exitCardModel, -1);
                cardArrayListMain.add(exitCardModel);
            }

            // For Caching Projects
            if (projectTaskUrls.size() > 0) {
                // Caching starts the toolbar percentage poll first, then runs
                // OfflineStoreProjectTaskForm in the background with every queued URL in a single
                // ProjectTaskFormUrls.
                showProgressPercentage = true;
                showNumberOfProjectsCachedPercentageOnTopBar();
                ProjectTaskFormUrls projectTaskFormUrls = new ProjectTaskFormUrls(projectTaskUrls);

                OfflineStoreProjectTaskForm offlineStoreProjectTaskForm = new OfflineStoreProjectTaskForm(getContext());
                offlineStoreProjectTaskForm.execute(new ProjectTaskFormUrls[]{projectTaskFormUrls});
            }

            // Add DummyCard Here
            if (addDummyCard && !Constants.isFlatLayout) {
                // The dummy card is a blank full-width header at the end of the list. The adapter
                // is told its last card is the dummy. A flat layout in Constants suppresses it.
                CardModel dummyCard = getNewDummyCard();
                cardAdapter.add(dummyCard, -1);
                cardArrayListMain.add(dummyCard);
                cardAdapter.setLastCardIsDummyCard(true);
            }

            // Scrolls back to the position recorded before the rebuild, if one was recorded.
            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            // Any exception ends the build where it happened. It is only logged, so the list can
            // be left partly filled.
            Log.e("TwigMe", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * On the completedTask tab, a card with a positive id gets one hidden FETCH action on click.
     * It GETs WORKFLOW_GET_CARD with the id and submission flags, so id 42 becomes the constant,
     * then "42", then the flag. The second flag is added when editing is not allowed. Any earlier
     * actions are replaced.
     */
    private void setOnClickActionForCompletedTaskListCard(CardModel cardModel) {
        if (getCurrentlySelectTabFilter() != null && getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals("completedTask") && cardModel.getCardId() > 0) {
            InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
            inputWidgetDataSource.setActionType("FETCH");
            inputWidgetDataSource.setTitle("");
            inputWidgetDataSource.setActionUrl(Constants.WORKFLOW_GET_CARD.concat(String.valueOf(cardModel.getCardId())).concat("isWorkFlowTasksFormSubmissionFromAppView=true").concat(!isWorkflowTaskSubmissionViewAndShowEditAction ? "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true" : ""));
            //Included another param "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true" to not show any action when viewing submission
            inputWidgetDataSource.setMethod("GET");
            inputWidgetDataSource.setCallOnCardClick("1");
            inputWidgetDataSource.setVisibility(false);

            InputWidgetDataSource[] inputWidgetDataSources = {inputWidgetDataSource};
            cardModel.setInputWidgetDataSources(inputWidgetDataSources);
        }
    }

    /**
     * Keeps only the first action titled exactly "Edit", with its icon removed. A card without
     * such an action keeps all its actions.
     */
    private void setActionsOnFormSubmissionCardInTaskSubmissionView(CardModel cardModel) {
        if (cardModel != null && cardModel.getInputWidgetDataSources() != null && cardModel.getInputWidgetDataSources().length > 0) {
            for (InputWidgetDataSource inputWidgetDataSource : cardModel.getInputWidgetDataSources()) {
                if (inputWidgetDataSource.title.equals("Edit")) {
                    inputWidgetDataSource.setIcon(null);
                    InputWidgetDataSource[] inputWidgetDataSources = {inputWidgetDataSource};
                    cardModel.setInputWidgetDataSources(inputWidgetDataSources);
                    return;
                }
            }
        }
    }

    // For Offline
    private String getPageURL() {
        // Reads MainActivity's static current URL. It returns null for other hosts or when no URL
        // is set.
        if (getActivity() instanceof MainActivity) {
            if (MainActivity.getCurrentUrl() != null) {
                return MainActivity.getCurrentUrl();
            }
        }
        return null;
    }

    // For Offline
    private String getCardValue(CardModel card) {
        // The card's Gson JSON is what gets stored in its offline interaction row.
        return new Gson().toJson(card);
    }

    /**
     * Showing the empty state hides the list. Only non-blank texts are applied. Without a
     * secondary text, myTasks and myProjects pick one from the selected tab, for example
     * upcomingTask gives noTasksFoundUpcoming. Hiding restores the list and resets both texts to
     * their defaults for the next time.
     */
    private void noResultFoundVisibility(boolean shouldShow, String primaryText, String secondaryText) {
        if (shouldShow) {
            layNoResultFound.setVisibility(View.VISIBLE);
            cardsRecyclerView.setVisibility(View.GONE);
            if (primaryText != null && primaryText.trim().length() > 0) {
                no_results_pri_text.setText(primaryText);
            }
            if (secondaryText != null && secondaryText.trim().length() > 0) {
                no_results_sec_text.setText(secondaryText);
            } else if (pageContext != null && pageContext.equals("myTasks")) {
                CustomTextView selectedFilter = getCurrentlySelectTabFilter();
                if (selectedFilter != null) {
                    if (selectedFilter.getHorizontalTopFilterModel().getValue().equals("activeTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundActive));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals("upcomingTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundUpcoming));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals("completedTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundCompleted));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(OPEN_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundOpen));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(ON_HOLD_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundOnHold));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(REJECTED_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundRejected));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(ACCEPTED_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundAccepted));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(FEEDBACK_PENDING_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundFeedbackPending));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals(FEEDBACK_GIVEN_TASK)) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundFeedbackGiven));
                    }
                }
            } else if (pageContext != null && pageContext.equals("myProjects")) {
                CustomTextView selectedFilter = getCurrentlySelectTabFilter();
                if (selectedFilter != null) {
                    if (selectedFilter.getHorizontalTopFilterModel().getValue().equals("activeProject")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundActive));
                    } else if (selectedFilter.getHorizontalTopFilterModel().getValue().equals("completedProject")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundCompleted));
                    }
                }
            }
        } else {
            layNoResultFound.setVisibility(View.GONE);
            cardsRecyclerView.setVisibility(View.VISIBLE);
            no_results_pri_text.setText(getContext().getString(R.string.no_results_pri_text));
            no_results_sec_text.setText(getContext().getString(R.string.no_results_sec_text));
        }
    }

    /**
     * Records the first completely visible position. RecyclerView gives -1 when no item is fully
     * visible, which scrollToLastVisibleCard ignores.
     */
    private void getCurrentVisiblePosition() {
        if (mLayoutManager != null)
            visiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Scrolls only when a layout manager exists and a position was recorded.
     */
    private void scrollToLastVisibleCard(int lastVisibleCardPosition) {
        if (mLayoutManager != null)
            if (lastVisibleCardPosition != -1)
                cardsRecyclerView.scrollToPosition(lastVisibleCardPosition);
    }

    /**
     * Pager overload. It shows the cards of data.elements[tabPageNumber] with a simpler copy than
     * the list overload: no tabs, theme, workflow filtering, entry or exit ordering, offline rows
     * or empty messages. Any missing level along the path adds only the dummy card. An index
     * outside the array throws into the catch.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainState, int tabPageNumber, boolean isSearch) {
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardsJson);
        }
        if (!retainState) {
            setLayoutManagerForRecyclerView(numColumns);
        }

        if (cardAdapter == null)
            return;
        // Starts as true. Only a "nextcard" element turns it off. The else branches below set it
        // to true again, which leaves it unchanged.
        boolean addDummyCard = true;
        try {
            ApiResponseCardPagerSource apiResCardPagerSrc = new Gson().fromJson(cardsJson, ApiResponseCardPagerSource.class);
            // Removed before the checks, so the "next" card disappears even when the selected page
            // turns out to be empty.
            if(retainState) {
                cardAdapter.removeNextCard();
            }

            if (apiResCardPagerSrc != null) {
                if (apiResCardPagerSrc.data != null) {
                    if (apiResCardPagerSrc.data.elements != null) {
                        if (apiResCardPagerSrc.data.elements.length > 0) {
                            if (apiResCardPagerSrc.data.elements[tabPageNumber] != null) {
                                if (apiResCardPagerSrc.data.elements[tabPageNumber].elements.size() > 0) {
                                    // The same rule as the list overload: a normal load appends
                                    // only when both retainState and samePage are set, and a
                                    // search always replaces the list.
                                    if (!isSearch) {
                                        if (!retainState || !samePage) {
                                            cardAdapter.removeAll();
                                        }
                                    } else {
                                        cardAdapter.removeAll();
                                        isSearchResult = true;
                                    }

                                    // Only the selected tab's cards are copied. cardArrayListMain
                                    // is cleared first, so search sees just this tab.
                                    LinkedList<CardModel> cardPageModelList = apiResCardPagerSrc.data.elements[tabPageNumber].elements;
                                    if (cardArrayListMain == null)
                                        cardArrayListMain = new ArrayList<>();
                                    else
                                        cardArrayListMain.clear();
                                    for (int i = 0; i < cardPageModelList.size(); i++) {
                                        CardModel card = new CardModel(
                                                cardPageModelList.get(i).getTagId(),
                                                cardPageModelList.get(i).getCardType(),
                                                cardPageModelList.get(i).getTitle(),
                                                cardPageModelList.get(i).getTitleIcon(),
                                                cardPageModelList.get(i).getSubTitle(),
                                                cardPageModelList.get(i).getShowContent(),
                                                cardPageModelList.get(i).getContent(),
                                                cardPageModelList.get(i).getYouTubeUrl(),
                                                cardPageModelList.get(i).getYouTubeThumbnailUrl(),
                                                cardPageModelList.get(i).getVideoUrl(),
                                                cardPageModelList.get(i).getImageThumbsUrls(),
                                                cardPageModelList.get(i).getImageUrls(),
                                                cardPageModelList.get(i).getUrl(),
                                                cardPageModelList.get(i).getMethod(),
                                                cardPageModelList.get(i).getCardsJsonUrl(),
                                                cardPageModelList.get(i).getShowHeader(),
                                                cardPageModelList.get(i).getBackgroundImageUrl(),
                                                cardPageModelList.get(i).getLatLong(),
                                                cardPageModelList.get(i).getAddress(),
                                                cardPageModelList.get(i).getImageCaptions());
                                        card.setInputWidgetDataSources(cardPageModelList.get(i).getInputWidgetDataSources());
                                        card.setImageActions(cardPageModelList.get(i).getImageActions());
                                        card.setShifted(cardPageModelList.get(i).isShifted());
                                        card.setValidity(cardPageModelList.get(i).getValidity());
                                        card.setFullWidthCard(cardPageModelList.get(i).isFullWidthCard());
                                        card.setCardIcon(cardPageModelList.get(i).getCardIcon());
                                        card.setCardColor(cardPageModelList.get(i).getCardColor());
                                        card.setCtUrl(cardPageModelList.get(i).getCtUrl());
                                        card.setCtMethod(cardPageModelList.get(i).getCtMethod());
                                        card.setCtJsonData(cardPageModelList.get(i).getCtJsonData());
                                        if (isFlatLayout) {
                                            card.setMargin("0");
                                        } else {
                                            card.setMargin(cardPageModelList.get(i).getMargin());
                                        }
                                        card.setColumns(numColumns);
                                        card.setJsonData(cardPageModelList.get(i).getJsonData());
                                        card.setIsBusiness(cardPageModelList.get(i).getIsBusiness());
                                        card.setIsShowActions(showActions);
                                        card.setData(cardPageModelList.get(i).getData());
                                        card.setSamePage(samePage);
                                        card.setRetainState(retainState);
                                        card.setCardHeaderModel(cardPageModelList.get(i).getCardHeaderModel());
                                        card.setCardFooterModel(cardPageModelList.get(i).getCardFooterModel());
                                        card.setCarouselPlaceHolderMessage(cardPageModelList.get(i).getCarouselPlaceHolderMessage());
                                        card.setCarouselCardNumberOfVisibleColumns(cardPageModelList.get(i).getCarouselCardNumberOfVisibleColumns());
                                        card.setCardPercentageWidth(cardPageModelList.get(i).getCardPercentageWidth());
                                        card.setCardPercentageHeight(cardPageModelList.get(i).getCardPercentageHeight());
                                        card.setGroupActions(cardPageModelList.get(i).getGroupActions());
                                        card.setLayoutType(cardPageModelList.get(i).getLayoutType());
                                        card.setLabels(cardPageModelList.get(i).getLabels());
                                        card.setQrData(cardPageModelList.get(i).getQrData());
                                        card.setCommentsSection(cardPageModelList.get(i).getCommentsSection());

                                        card.setLocTracCheckLastNPoints(cardPageModelList.get(i).getLocTracCheckLastNPoints());
                                        card.setSections(cardPageModelList.get(i).getSections());
                                        card.setMoreContent(cardPageModelList.get(i).getMoreContent());
                                        card.setUpperGroupActions(cardPageModelList.get(i).getUpperGroupActions());
                                        card.setLowerGroupActions(cardPageModelList.get(i).getLowerGroupActions());
                                        card.setTextCardHorizontal(cardPageModelList.get(i).isTextCardHorizontal());
                                        card.setlIndicatorColor(cardPageModelList.get(i).getlIndicatorColor());
                                        card.setToplndicatorColor(cardPageModelList.get(i).getToplndicatorColor());
                                        card.setTitleSize(cardPageModelList.get(i).getTitleSize());
                                        card.setChartData(cardPageModelList.get(i).getChartData());
                                        card.setCardInteraction(cardPageModelList.get(i).getCardInteraction());
                                        card.setVerticalActions(cardPageModelList.get(i).getVerticalActions());
                                        card.setVerticalActionsCardType(cardPageModelList.get(i).isVerticalActionsCardType());
                                        card.setvActionsDefVisible(cardPageModelList.get(i).getvActionsDefVisible());
                                        card.setExpandCollapseType(cardPageModelList.get(i).isExpandCollapseType());
                                        card.setCardExpand(cardPageModelList.get(i).isCardExpand());
                                        card.setTimeLineActive(cardPageModelList.get(i).getTimeLineActive());
                                        card.setShowMoreLessLowerCards(cardPageModelList.get(i).isShowMoreLessLowerCards());
                                        card.setWfMetaData(cardPageModelList.get(i).getWfMetaData());

                                        card.setCardInTabTableIndex(cardPageModelList.get(i).getCardInTabTableIndex());

                                        if (tabPageNumber != -1)
                                            card.setTabPageNumber(tabPageNumber);

                                        if (card.getCardType().equals("nextcard"))
                                            addDummyCard = false;

                                        // Apply the flat layout settings to carousel cards
                                        if (cardPageModelList.get(i).getCardType().equals("carouselcard")) {
                                            card.setFlatLayout(isFlatLayout);
                                            card.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                                        }

                                        // A tab with one card shows it full width.
                                        if (cardPageModelList.size() == 1) {
                                            card.setFullWidthCard(true);
                                        }

                                        cardAdapter.add(card, -1);
                                        cardArrayListMain.add(card);
                                    }
                                } else {
                                    addDummyCard = true;
                                }
                            } else {
                                addDummyCard = true;
                            }
                        } else {
                            addDummyCard = true;
                        }
                    } else {
                        addDummyCard = true;
                    }
                } else {
                    addDummyCard = true;
                }
            } else {
                addDummyCard = true;
            }

            // Add DummyCard Here
            if (addDummyCard && !Constants.isFlatLayout) {
                // Unlike the list overload, the adapter is not told its last card is a dummy.
                CardModel dummyCard = getNewDummyCard();
                cardAdapter.add(dummyCard, -1);
                cardArrayListMain.add(dummyCard);
            }

            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", e.toString());
        }
        // Runs outside the try, so the grid is replaced and the adapter reattached after every
        // call, even with retainState or after an exception.
        setLayoutManagerForRecyclerView(numColumns);
    }

    /**
     * Installs a new grid with the given span count and reattaches the adapter. Full-width cards
     * and adapter card types 1 and 2 span all columns, and other cards take one. With 3 columns,
     * three ordinary cards fill a row.
     */
    private void setLayoutManagerForRecyclerView(final int columns) {
        mLayoutManager = new GridLayoutManager(getActivity(), columns);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position -1 is answered without touching the adapter. Every caller passes
                // numColumns, so that answer matches columns.
                CardModel cardModel = position == -1 ? null : cardAdapter.getItem(position);
                if (position == -1)
                    return numColumns;
                else {
                    if (cardModel != null && cardModel.isFullWidthCard())
                        return columns;
                }

                int cardTypeValue = cardAdapter.getCardType(cardModel);

                switch (cardTypeValue) {

                    case 1:
                        return columns;

                    case 2:
                        return columns;

                    default:
                        return 1;
                }
            }
        });
        cardsRecyclerView.setAdapter(cardAdapter);
        cardsRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores scroll state onto the layout manager set during onCreateView, which must
            // exist by this point.
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save list state
        if(cardsRecyclerView != null)
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, cardsRecyclerView.getLayoutManager().onSaveInstanceState());

        // To save legacy cards json
        try {
            // Only fetched pages need their JSON saved, because other variants get theirs from the
            // arguments again. It is gzipped to keep the saved bundle small.
            if (fetchAfterLoadUrl != null)
                outState.putByteArray("cardsJsonMain", Utils.gzip(cardsJsonMain));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved even when false, so onCreate can tell a restored fragment whether its data was
        // already built.
        outState.putBoolean("dataLoadedInsideList", dataLoadedInsideList);
        super.onSaveInstanceState(outState);
    }

    public CardModel getNewDummyCard() {
        // A blank full-width header card with single-space title and subtitle. Builds add it as
        // trailing padding.
        CardModel dummyCard = new CardModel();
        dummyCard.setCardType("headercard");
        dummyCard.setTitle(" ");
        dummyCard.setSubTitle(" ");
        dummyCard.setContent(null);
        dummyCard.setShowHeader("true");
        dummyCard.setFullWidthCard(true);
        return dummyCard;
    }

    private void checkAndShowBackgroundImage(String fileUrl) {
        // The cache key is only the file name, so "x/bg/a.png" and "y/a.png" share the cached
        // "a.png".
        String fileName = FilenameUtils.getName(fileUrl);

        // Cache directory under external storage:
        // Android/data/<package>/files/images/BusinessBackgroundImageTemp.
        File sdCard = Environment.getExternalStorageDirectory();
        File cachedImageFile = new File(sdCard.getAbsolutePath()
                + File.separator + "Android"
                + File.separator + "data"
                + File.separator + getActivity().getApplicationContext().getPackageName()
                + File.separator + "files"
                + File.separator + "images"
                + File.separator + "BusinessBackgroundImageTemp"
                + File.separator + fileName);
        //download from cache
        if (cachedImageFile.exists()) {
            // A cached file is loaded from disk. Without a cached file, it is downloaded and
            // cached when write permission is granted, and otherwise loaded straight from the URL
            // without caching.
            Uri fileuri = Uri.fromFile(cachedImageFile);
            Picasso.with(getActivity()).load(fileuri).into(backgroundImageTarget);
        }
        //download and cache
        else if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            DownloadBusinessBackgroundImageForCache downloadFile = new DownloadBusinessBackgroundImageForCache(getActivity());
            downloadFile.execute(fileUrl);
        } else {
            Picasso.with(getActivity()).load(fileUrl).into(backgroundImageTarget);
        }
    }

    /**
     * Downloads the background image into the cache directory on a background thread, then loads
     * it into backgroundImageTarget on the main thread. A failed download falls back to loading
     * the remote URL.
     */
    public class DownloadBusinessBackgroundImageForCache extends AsyncTask<String, String, String> {
        boolean success = false;
        String download_img_remote_path, downloaded_img_local_path;

        Activity parentActivity;

        public DownloadBusinessBackgroundImageForCache(Activity activity) {
            this.parentActivity = activity;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            int count;
            HttpURLConnection con = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                download_img_remote_path = args[0];

                URL url = new URL(download_img_remote_path);
                con = (HttpURLConnection) url.openConnection();
                // Waits up to 30 seconds to connect.
                con.setConnectTimeout(30000);
                con.connect();
                con.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Same directory path that checkAndShowBackgroundImage checks, so a finished
                // download is found there next time.
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() +
                        File.separator + "Android" +
                        File.separator + "data" +
                        File.separator + getActivity().getApplicationContext().getPackageName() +
                        File.separator + "files" +
                        File.separator + "images" +
                        File.separator + "BusinessBackgroundImageTemp");
                //create the directory if not exists
                if (!dir.mkdirs()) {
                    // mkdirs also returns false when the directory already exists. The download
                    // therefore continues, and only opening the output file can fail.
                    Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
                }

                //Filename
                String filename = FilenameUtils.getName(download_img_remote_path);
                File file = new File(dir, filename);

                output = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                downloaded_img_local_path = file.getAbsolutePath();

                // Set only after the whole file is written and closed. Any exception leaves it
                // false, and onPostExecute then loads the remote URL.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Closing quietly again covers the paths where an exception skipped the explicit
                // closes. The connection is then released.
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
                if (con != null) {
                    con.disconnect();
                    con = null;
                }
            }
            // The task's result is not used. onPostExecute reads the outcome from the success and
            // path fields.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (success) {
                Uri fileuri = Uri.fromFile(new File(downloaded_img_local_path));
                Picasso.with(getActivity()).load(fileuri).into(backgroundImageTarget);
            } else {
                Picasso.with(getActivity()).load(download_img_remote_path).into(backgroundImageTarget);
            }
        }
    }


    private void initSearchFilterSortVariables(int tabPageNumber) {
        try {
            // Reset first, so a page without search settings hides the bar in
            // initializeSearchFilterSortElements.
            searchFilterSortModel = null;
            JSONObject jsonObject = new JSONObject(cardsJsonMain);
            if (jsonObject.has("data")) {
                // The model comes from data.searchAndFilter when present. Otherwise it comes from
                // the selected pager tab. The filter-and-sort button is visible only when the
                // model has a filter part.
                CardListDataSource dataSource = new Gson().fromJson(jsonObject.getString("data"), CardListDataSource.class);
                if (dataSource != null && dataSource.searchAndFilter != null) {
                    searchFilterSortModel = dataSource.searchAndFilter;

                    if (searchFilterSortModel.getFilterModel() != null) {
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                    } else {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                } else {
                    ApiResponseCardPagerSource cardPager = new Gson().fromJson(cardsJsonMain, ApiResponseCardPagerSource.class);
                    if (cardPager != null) {
                        if (cardPager.data != null) {
                            if (cardPager.data.elements != null) {
                                if (cardPager.data.elements.length > 0) {
                                    // With tabPageNumber -1, a list page without searchAndFilter
                                    // throws at elements[-1] and lands in the catch, which hides
                                    // the button.
                                    if (cardPager.data.elements[tabPageNumber] != null) {
                                        if (cardPager.data.elements[tabPageNumber].getSearchAndFilter() != null) {
                                            searchFilterSortModel = cardPager.data.elements[tabPageNumber].getSearchAndFilter();

                                            if (searchFilterSortModel.getFilterModel() != null) {
                                                btnFilterAndSort.setVisibility(View.VISIBLE);
                                            } else {
                                                btnFilterAndSort.setVisibility(View.GONE);
                                            }
                                        } else {
                                            btnFilterAndSort.setVisibility(View.GONE);
                                        }
                                    } else {
                                        btnFilterAndSort.setVisibility(View.GONE);
                                    }
                                } else {
                                    btnFilterAndSort.setVisibility(View.GONE);
                                }
                            } else {
                                btnFilterAndSort.setVisibility(View.GONE);
                            }
                        } else {
                            btnFilterAndSort.setVisibility(View.GONE);
                        }
                    } else {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure hides the filter-and-sort button.
            e.printStackTrace();
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    private void setupHorizontalFilter(ArrayList<HorizontalTopFilterModel> filters) {
        // An empty list changes nothing, and any earlier tabs stay. Otherwise the tab views are
        // rebuilt and the first tab is loaded.
        if (filters.size() > 0) {
            hScrollFilter.setVisibility(View.VISIBLE);
            hScrollFilterLayout.removeAllViews();
            if (allFilterTextViews == null) {
                allFilterTextViews = new ArrayList<>();
            } else {
                allFilterTextViews.clear();
            }
            for (int i = 0; i < filters.size(); i++) {
                // Only the first label is created selected, since the layout has no children yet
                // when it is made.
                hScrollFilterLayout.addView(createLabel(filters.get(i), hScrollFilterLayout.getChildCount() == 0));
            }
            // Set before loading, so the build triggered by the load does not create the built-in
            // tabs again.
            horizontalFilterMade = true;

            // Update Card Page on Horizontal Filter Clicked
            if (hScrollFilterLayout.getChildCount() > 0) {
                // Loads the selected tab right away. This is why initializeCards returns after
                // creating built-in tabs.
                filterListFromHorizontalFilter();
            }
        }
    }

    private TextView createLabel(HorizontalTopFilterModel horizontalTopFilterModel, boolean makeSelectedOnCreate) {

        LinearLayout.LayoutParams filterViewsLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        filterViewsLayoutParam.gravity = Gravity.CENTER;
        // Sizes are dp times the pixel density. At density 2, the margins are 4, 4, 4 and 2 px,
        // and the minimum width is 200 px.
        filterViewsLayoutParam.setMargins((int) (2 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())), (int) (1 * Utils.getPixelDensity(getContext())));

        CustomTextView customTextView = new CustomTextView(getContext());
        customTextView.setLayoutParams(filterViewsLayoutParam);
        customTextView.setPadding((int) (4 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())), (int) (4 * Utils.getPixelDensity(getContext())), (int) (2 * Utils.getPixelDensity(getContext())));
        customTextView.setMinWidth((int) (100 * Utils.getPixelDensity(getContext())));
        customTextView.setGravity(Gravity.CENTER);
        customTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        String label = horizontalTopFilterModel.getLabel();
        customTextView.setText(Utils.getValueFromHtml(label).toString());
        customTextView.setHorizontalTopFilterModel(horizontalTopFilterModel);

        // Make First Filter Selected On Created
        if (makeSelectedOnCreate) {
            // Selected tabs show bold white text on the primary color. Unselected tabs show black
            // text on white.
            customTextView.setSelected(true);
            customTextView.setBackground(makeDrawable(false));
            customTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            customTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            customTextView.setBackground(makeDrawable(true));
            customTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            customTextView.setTypeface(Typeface.DEFAULT);
        }

        // Tapping the selected tab does nothing. Any other tab restyles the rest as unselected,
        // becomes selected and loads its URL.
        customTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTextView currentCustomTextView = (CustomTextView) view;

                if (currentCustomTextView.isSelected()) {
                    return;
                }

                LinearLayout linearLayout = (LinearLayout) currentCustomTextView.getParent();
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    if (view != linearLayout.getChildAt(i)) {
                        CustomTextView childCustomTextView = (CustomTextView) linearLayout.getChildAt(i);
                        childCustomTextView.setBackground(makeDrawable(true));
                        childCustomTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        childCustomTextView.setTypeface(Typeface.DEFAULT);
                        childCustomTextView.setSelected(false);
                    }
                }

                currentCustomTextView.setSelected(true);
                currentCustomTextView.setBackground(makeDrawable(false));
                currentCustomTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                currentCustomTextView.setTypeface(Typeface.DEFAULT_BOLD);

                filterListFromHorizontalFilter();
            }
        });

        // Relies on setupHorizontalFilter having created or cleared allFilterTextViews before any
        // label is made.
        allFilterTextViews.add(customTextView);

        return customTextView;
    }

    private GradientDrawable makeDrawable(boolean isOfTypeUnSelected) {
        GradientDrawable gradientDrawable;
        // Both gradient colors are equal, giving a solid fill. The radius is 4 dp and the stroke
        // 0.5 dp, white for selected tabs and black otherwise. At density 3 that is a 12 px radius
        // and a 1 px stroke after int truncation.
        if (!isOfTypeUnSelected) {
            int[] colors = new int[]{ContextCompat.getColor(getContext(), R.color.primary),
                    ContextCompat.getColor(getContext(), R.color.primary)};

            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            gradientDrawable.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.md_white_1000));
        } else {
            int[] colors = new int[]{ContextCompat.getColor(getContext(), R.color.md_white_1000),
                    ContextCompat.getColor(getContext(), R.color.md_white_1000)};

            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            gradientDrawable.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.black));
        }

        return gradientDrawable;
    }

    /**
     * Returns the first selected tab, or null when there are no tabs or none is selected.
     */
    private CustomTextView getCurrentlySelectTabFilter() {
        if (allFilterTextViews != null) {
            for (CustomTextView customTextView : allFilterTextViews) {
                if (customTextView.isSelected()) {
                    return customTextView;
                }
            }
        }

        return null;
    }

    private void filterListFromHorizontalFilter() {
        // Shows the tab's cached JSON at once if there is any, then fetches the tab from the
        // network. The answer replaces or updates the screen, and a failure falls back to the
        // cached copy.
        CustomTextView customTextView = getCurrentlySelectTabFilter();

        if (customTextView != null && customTextView.isSelected()) {
            offline_response = null;
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
            offlineDbHelper.open();
            // GET tabs pass false as the last lookup argument and other methods pass true. The
            // URL, method and body together identify the cached entry.
            if (customTextView.getHorizontalTopFilterModel().getMethod().equalsIgnoreCase("GET")) {
                offline_response = offlineDbHelper.getOfflineEntry(customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), false);
            } else {
                offline_response = offlineDbHelper.getOfflineEntry(customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), true);
            }
            offlineDbHelper.close();
            // Cached data is rendered as a search-style build, which clears the list. The tab URL
            // is recorded as the page key for offline card rows.
            if (offline_response != null) {
                cardsJsonMain = offline_response;
                setCurrentTabURL(customTextView.getHorizontalTopFilterModel().getUrl());
                setCurrentScreenHasOfflineData(true);
                initializeCards(offline_response, true, false, true);

                setupDecorationAndSearchFilterSort();
            }

            boolean useLocalProcessedOfflineData = offline_response != null;
            // The helper carries the tab URL with the request, so the callback can drop answers
            // for a tab that is no longer selected.
            APILocalHelper apiLocalHelper = new APILocalHelper();
            apiLocalHelper.setHorizontalFilterClickUrl(customTextView.getHorizontalTopFilterModel().getUrl());

            TwigmeAPI.fetch(getContext(), 1L, customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), useLocalProcessedOfflineData, apiLocalHelper, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    // Any answer ends the offline state and dismisses the host's snackbar before
                    // the stale-tab check.
                    progress_spinner.setVisibility(View.GONE);
                    setCurrentScreenHasOfflineData(false);

                    // For Offline
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissSnackBar(false);
                    }

                    try {
                        // Ignore responses for a tab that is no longer selected
                        if (result.getApiLocalHelper() != null && getCurrentlySelectTabFilter() != null && result.getApiLocalHelper().getHorizontalFilterClickUrl() != null && !result.getApiLocalHelper().getHorizontalFilterClickUrl().equals(getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getUrl()))
                            return;

                        // The network answer becomes cardsJsonMain even while the cached copy is
                        // still on screen. A later search restore therefore uses the newer data.
                        cardsJsonMain = result.getResponseText();
                        // When cached data is showing, an identical answer changes nothing. A
                        // different answer offers a snackbar whose OK rebuilds the list from it.
                        // Without cached data, the answer is shown at once.
                        if (offline_response != null) {
                            if (getActivity() instanceof MainActivity && !offline_response.contentEquals(cardsJsonMain)) {
                                Snackbar snackbar = Snackbar
                                        .make(((MainActivity) getActivity()).getCoordinatorLayout(), getResources().getString(R.string.snack_bar_offline_message), Snackbar.LENGTH_INDEFINITE)
                                        .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                setCurrentScreenHasOfflineData(false);
                                                initializeCards(cardsJsonMain, true, false, true);

                                                setupDecorationAndSearchFilterSort();
                                            }
                                        });
                                // The five-second duration replaces the indefinite length given to
                                // make.
                                snackbar.setDuration(5000);
                                snackbar.show();
                            }
                        } else {
                            initializeCards(cardsJsonMain, true, false, true);

                            setupDecorationAndSearchFilterSort();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    progress_spinner.setVisibility(View.GONE);
                    // The toast appears only when no cached copy exists. With a cached copy, the
                    // host shows its offline-mode snackbar instead.
                    if (offline_response == null)
                        Utils.showToast(getContext(), result.getFailureMessage() + "");

                    // For Offline
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissSnackBar(false);
                    }

                    // cardsJsonMain returns to the cached copy, or to null when there was none.
                    cardsJsonMain = offline_response;
                    if (cardsJsonMain != null) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 0);
                        }
                    } else {
                        // If no internet connection or slow internet
                        if (result.getFailureMessage() != null && (result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message)) || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow)))) {
                            // Whatever the failure message, the empty state shows the
                            // no-connection text with a hint to connect and swipe down to refresh.
                            noResultFoundVisibility(true, getResources().getString(R.string.no_internet_connection_message), getResources().getString(R.string.please_connect_to_internet).concat(getResources().getString(R.string.and)).concat(getResources().getString(R.string.swipe_down_to_refresh_screen)));
                        } else {
                            noResultFoundVisibility(true, getResources().getString(R.string.no_internet_connection_message), getResources().getString(R.string.please_connect_to_internet).concat(getResources().getString(R.string.and)).concat(getResources().getString(R.string.swipe_down_to_refresh_screen)));
                        }
                    }
                }
            });
        }
    }

    /**
     * With a model, it shows the search bar, stores the remote search URL and method, builds the
     * debounced search runnable and wires the text box. Without a model, it hides the bar.
     */
    private void initializeSearchFilterSortElements() {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setVisibility(View.VISIBLE);

            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();

            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;

                    // The spinner is shown at the start of each search. Each path below hides it
                    // again when it finishes.
                    progress_spinner.setVisibility(View.VISIBLE);

                    // In-app search filters cards already loaded. Otherwise the query goes to the
                    // server.
                    if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                        String searchQuery = "";
                        try {
                            // The query is lowercased. A missing query gives "", which matches
                            // every card with a non-null title, subtitle or content.
                            searchQuery = (jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery").toLowerCase() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cardAdapter != null) {
                            if (cardArrayListMain != null) {
                                if (cardArrayListTemp == null)
                                    cardArrayListTemp = new ArrayList<>();
                                else
                                    cardArrayListTemp.clear();

                                for (int i = 0; i < cardArrayListMain.size(); i++) {
                                    // A card matches on its title, subtitle or content, then on
                                    // any label title, using case-insensitive contains. For
                                    // example, "pump" matches "Water Pump". Each card is added at
                                    // most once.
                                    if ((cardArrayListMain.get(i).getTitle() != null && cardArrayListMain.get(i).getTitle().toLowerCase().contains(searchQuery)) || (cardArrayListMain.get(i).getSubTitle() != null && cardArrayListMain.get(i).getSubTitle().toLowerCase().contains(searchQuery)) || (cardArrayListMain.get(i).getContent() != null && cardArrayListMain.get(i).getContent().toLowerCase().contains(searchQuery))) {
                                        cardArrayListTemp.add(cardArrayListMain.get(i));
                                    } else {
                                        if (cardArrayListMain.get(i).getLabels() != null) {
                                            for (LabelsModel labelsModel : cardArrayListMain.get(i).getLabels()) {
                                                if (labelsModel.getTitle() != null && labelsModel.getTitle().toLowerCase().contains(searchQuery)) {
                                                    cardArrayListTemp.add(cardArrayListMain.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Results replace the list. The toast reports the count: 0 gives
                                // "No search result found", 1 gives "1 search result found" and 3
                                // gives "3 search results found".
                                cardAdapter.removeAll();
                                if (cardArrayListTemp.size() == 0) {
                                    Utils.showToast(getContext(), "No search result found");
                                } else {
                                    if (cardArrayListTemp.size() > 1)
                                        Utils.showToast(getContext(), cardArrayListTemp.size() + " search results found");
                                    else
                                        Utils.showToast(getContext(), cardArrayListTemp.size() + " search result found");
                                }

                                // To remove Keyboard after view loaded
                                Utils.hideKeyboard(getActivity());

                                progress_spinner.setVisibility(View.GONE);
                                for (CardModel cardModel : cardArrayListTemp) {
                                    cardAdapter.add(cardModel, -1);
                                }
                                isSearchResult = true;
                            }
                        }
                    } else {
                        // Server search appends fns_filter, fns_sort and searchQuery, each
                        // URL-encoded, re-parsing after each addition to pick "?" or "&". For
                        // example, "/search" becomes
                        // "/search?fns_filter=...&fns_sort=...&searchQuery=...".
                        String updatedUrl = auto_complete_url;
                        Uri builtUri = Uri.parse(updatedUrl);
                        Set<String> params = builtUri.getQueryParameterNames();
                        String filterClause = searchFilterSortModel.getKeyValueTypeFilter();
                        // Add filtering clause in URL
                        if (filterClause != null) {
                            try {
                                if (params.size() == 0) {
                                    updatedUrl = updatedUrl.concat("?fns_filter=").concat(URLEncoder.encode(filterClause, "UTF-8"));
                                } else {
                                    updatedUrl = updatedUrl.concat("&fns_filter=").concat(URLEncoder.encode(filterClause, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Add sort clause in URL
                        String sortClause = searchFilterSortModel.getSelectedSort();
                        if (sortClause != null) {
                            builtUri = Uri.parse(updatedUrl);
                            params = builtUri.getQueryParameterNames();
                            try {
                                if (params.size() == 0) {
                                    updatedUrl = updatedUrl.concat("?fns_sort=").concat(URLEncoder.encode(sortClause, "UTF-8"));
                                } else {
                                    updatedUrl = updatedUrl.concat("&fns_sort=").concat(URLEncoder.encode(sortClause, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        builtUri = Uri.parse(updatedUrl);
                        params = builtUri.getQueryParameterNames();
                        try {
                            if (params.size() == 0) {
                                updatedUrl = updatedUrl.concat("?searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            } else {
                                updatedUrl = updatedUrl.concat("&searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The same JSON body is sent along with the URL parameters. The answer is
                        // rebuilt as a search through the list overload.
                        TwigmeAPI.fetch(getContext(), updatedUrl, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                try {
                                    initializeCards(result.getResponseText(), true, false, true);
                                    // To remove Keyboard after view loaded
                                    Utils.hideKeyboard(getActivity());
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).expandToolBar(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                progress_spinner.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                progress_spinner.setVisibility(View.GONE);
                                Utils.showToast(getContext(), result.getFailureMessage() + "");
                            }
                        });
                    }
                }
            };

            try {
                // The text is set before this call's watcher is added, so the reset and default
                // text do not start a search through that watcher.
                txt_search.setText("");
                txt_search.setFirstTimeTopLevelSearch(true);

                // The keyboard's search key is consumed and does nothing more. Searches are driven
                // only by the text watcher.
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                });
                if (searchFilterSortModel.getSearchModel().getHint() != null) {
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                }
                if (searchFilterSortModel.getSearchModel().getDefaultText() != null) {
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());
                }

                txt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Set Clear Button ImageDrawable (X)
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        // The clear icon appears after the first change. Tapping its right edge
                        // empties the box, which goes down the empty-box path below.
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                            @Override
                            public void onClick(DrawablePosition target) {
                                switch (target) {
                                    case RIGHT:
                                        txt_search.setText("");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        final String s1 = s.toString();

                        // Cancels any pending search, so only the last keystroke in a burst
                        // schedules one.
                        timeoutHandler.removeCallbacks(typingTimeout);

                        // Performing search operation in foreground
                        if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                            // An emptied box restores the full list, with the overload that built
                            // it, only when search results are showing. Otherwise the list is left
                            // alone.
                            if (s1.trim().length() == 0) {
                                if (isSearchResult) {
                                    if (CardsListFragment.this.tabPageNumber == -1)
                                        initializeCards(cardsJsonMain, true, false, false);
                                    else
                                        initializeCards(cardsJsonMain, true, false, CardsListFragment.this.tabPageNumber, false);
                                    isSearchResult = false;
                                    // To remove Keyboard after view loaded
                                    Utils.hideKeyboard(getActivity());
                                }
                            } else {
                                // The in-app body holds only the query, so the search model's
                                // jsondata is not used here.
                                try {
                                    jsonObject = new JSONObject();
                                    jsonObject.put("searchQuery", s1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Any non-blank text, even one character, schedules an in-app
                                // search after the typing delay.
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                if (!isTyping) {
                                    isTyping = true;
                                }
                            }
                        } else {
                            // Server search needs at least two non-space characters. "a" neither
                            // searches nor restores the list, while "ab" schedules a search.
                            if (s1.trim().length() > 1) {
                                try {
                                    // The server body starts from the search model's jsondata
                                    // unless that is null or the text "null", then gets
                                    // "searchQuery".
                                    if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                        jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                    } else {
                                        jsonObject = new JSONObject();
                                    }

                                    jsonObject.put("searchQuery", s1);
                                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                    if (!isTyping) {
                                        isTyping = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Short text cancels the typing state. An empty box restores the
                                // full list, as in the in-app case.
                                isTyping = false;
                                if (s1.trim().length() == 0) {
                                    if (isSearchResult) {
                                        if (CardsListFragment.this.tabPageNumber == -1)
                                            initializeCards(cardsJsonMain, true, false, false);
                                        else
                                            initializeCards(cardsJsonMain, true, false, CardsListFragment.this.tabPageNumber, false);
                                        isSearchResult = false;
                                        // To remove Keyboard after view loaded
                                        Utils.hideKeyboard(getActivity());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception e) {
                // Failures while wiring the box are only logged, which can leave the text box
                // without its watcher.
                Log.e("TwigMe", "JSON syntax error");
            }

            if (getActivity() instanceof MainActivity) {
                // The bar takes the host toolbar's background color.
                setSearchFilterSortBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
            }
        } else {
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    public void showResultOnSuggestionClick(SearchSuggestionModel searchSuggestionModel) {
        // Passes the suggestion's URL, method and body to the host, which runs the search fetch.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).fetchSearchFilterSortData(searchSuggestionModel.getUrl(), searchSuggestionModel.getMethod(), searchSuggestionModel.getJsondata(), true, true);
        }
    }

    /**
     * Does nothing without a search model. The tune icon is white on dark backgrounds and dark
     * gray on light ones.
     */
    public void setSearchFilterSortBackgroundColor(@ColorInt int hexColor) {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setBackgroundColor(hexColor);

            if (Utils.isColorDark(hexColor)) {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE));
            } else {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (cardAdapter != null) {
            // Reattaching the adapter resets scrolling, so the first fully visible position is
            // read before and scrolled to after. GridLayoutManager extends LinearLayoutManager, so
            // the cast holds.
            int pos = ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            cardsRecyclerView.setAdapter(cardAdapter);
            ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).scrollToPosition(pos);
        }
    }

    private boolean checkTitleOnCard(CardModel cardModel, String titleToMatch, boolean containsValueKey) {
        // With containsValueKey false, the trimmed lowercased title must equal the match text.
        // With true, it must only contain it. With match text "Config", " config " passes both
        // checks, while "App Config" passes only the contains check. Null cards or titles never
        // match.
        return cardModel != null && !containsValueKey && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().equals(titleToMatch.toLowerCase()) ||
                (cardModel != null && containsValueKey && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().contains(titleToMatch.toLowerCase()));
    }

    private void addMenuFromCardOnTopBar(CardModel cardModel, int index, int drawableId) {
        if (cardModel != null && cardModel.getInputWidgetDataSources() != null) {
            // The item id is the element's index, its title is the card title, and it always shows
            // as a white-tinted icon. Cards without an actions array get no item.
            MenuItem menuItem = menu.add(Menu.NONE, index, Menu.NONE, cardModel.getTitle());
            Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), drawableId, null));
            DrawableCompat.setTint(drawable, Color.WHITE);
            menuItem.setIcon(drawable);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            boolean clickHandled = false;
            // The first action marked for card click becomes the item's click. Without one, the
            // card's ct URL, method and data become a FETCH action. Without either, the item has
            // no click listener.
            for (InputWidgetDataSource inputWidgetDataSource : cardModel.getInputWidgetDataSources()) {
                if (inputWidgetDataSource.getCallOnCardClick().equals("1")) {
                    menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
                    clickHandled = true;
                    break;
                }
            }

            if (!clickHandled) {
                if (cardModel.getCtUrl() != null) {
                    InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
                    inputWidgetDataSource.setActionType("FETCH");
                    inputWidgetDataSource.setActionUrl(cardModel.getCtUrl());
                    inputWidgetDataSource.setMethod(cardModel.getCtMethod());
                    inputWidgetDataSource.setData(cardModel.getCtJsonData());
                    menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
                }
            }
        }
    }

    public boolean isDataLoadedInsideList() {
        return dataLoadedInsideList;
    }

    public void setDataLoadedInsideList(boolean dataLoadedInsideList) {
        this.dataLoadedInsideList = dataLoadedInsideList;
    }

    public void addBottomMarginToCardListView(int sizeInDp) {
        // Converts dp to pixels for the bottom padding. For example, 56 dp at density 2 gives 112
        // px. The other paddings stay as they are.
        cardsRecyclerView.setPadding(cardsRecyclerView.getPaddingLeft(), cardsRecyclerView.getPaddingTop(), cardsRecyclerView.getPaddingRight(), (int) (sizeInDp * Utils.getPixelDensity(getContext())));
    }

    public void showNumberOfProjectsCachedPercentageOnTopBar() {
        // Shows the toolbar percentage and starts polling. Any earlier poll is cancelled first, so
        // only one poll runs at a time.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getToolbarHeaderView().setVisibilityOfTxtToolBarProgressPercentage(true);

            stopCheckingProjectCachedPercentage();
            // Each run reads the progress rows for projectIds, counts rows and fetched rows, shows
            // the percentage and runs again after two seconds until it reaches 100. A null result
            // or zero rows stops polling, and a missing context ends it without reposting.
            projectCachedProgressTimeOut = new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(getContext());
                        offlineStoreProjectTaskFormDbHelper.open();
                        ArrayList<ProjectProgressFetchedModel> projectProgressFetchedModelList = offlineStoreProjectTaskFormDbHelper.getProjectFetchProgress(TextUtils.join(", ", projectIds));
                        offlineStoreProjectTaskFormDbHelper.close();

                        if (projectProgressFetchedModelList != null) {
                            // Rows are grouped per project id. Only the total and fetched counts
                            // feed the percentage.
                            Map<Object, ProjectProgressFetchedModel> map = new HashMap<>();
                            for (ProjectProgressFetchedModel obj : projectProgressFetchedModelList) {
                                if (map.get(obj.getProjectId()) == null) {
                                    //Creating new object and putting it into map
                                    ProjectProgressFetchedModel returnObj = new ProjectProgressFetchedModel();
                                    map.put(obj.getProjectId(), returnObj);
                                }

                                ProjectProgressFetchedModel projectProgressFetchedModel = map.get(obj.getProjectId());

                                //Increase the Tasks' counter by 1
                                projectProgressFetchedModel.setTotal(projectProgressFetchedModel.getTotal() + 1);

                                // Count entries whose response was fetched
                                if (obj.getIsResponseFetched() == 1)
                                    projectProgressFetchedModel.setFetched(projectProgressFetchedModel.getFetched() + 1);

                                // Each row counts once toward its project's total, and once toward
                                // fetched when its response was fetched.
                                projectProgressFetchedModel.setTasksCount(projectProgressFetchedModel.getTasksCount() + obj.getTasksCount());
                            }

                            int total = 0, fetched = 0;
                            for (Map.Entry<Object, ProjectProgressFetchedModel> element : map.entrySet()) {
                                ProjectProgressFetchedModel projectProgressFetchedModel = element.getValue();
                                total = total + projectProgressFetchedModel.getTotal();
                                fetched = fetched + projectProgressFetchedModel.getFetched();
                            }

                            if (total > 0) {
                                // Integer division rounds down. For example, 7 of 20 gives 35 and
                                // 19 of 20 gives 95, so 100 appears only when every row is
                                // fetched.
                                int percent = fetched * 100 / total;

                                ((MainActivity) getActivity()).getToolbarHeaderView().setTxtToolBarProgressPercentage(percent);

                                if (percent == 100) {
                                    projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                                } else {
                                    projectsCachedTimeoutHandler.postDelayed(projectCachedProgressTimeOut, projectCachedCheckedAfter);
                                }
                            } else {
                                projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                            }
                        } else {
                            projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                        }
                    }
                }
            };
            // The first check runs 100 ms after polling starts.
            projectsCachedTimeoutHandler.postDelayed(projectCachedProgressTimeOut, 100);
        }
    }

    public void stopCheckingProjectCachedPercentage() {
        // Cancels the pending progress check. A check already running can still post the next one.
        if (projectsCachedTimeoutHandler != null)
            projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
    }

    /**
     * Used both as labels and as tab values for the Deal and Pitch tabs. noResultFoundVisibility
     * compares the selected tab's value with them to choose an empty-state text.
     */
    private String ACCEPTED_TASK = "Accepted";
    private String ON_HOLD_TASK = "On Hold";
    private String REJECTED_TASK = "Rejected";
    private String OPEN_TASK = "Open";
    private String FEEDBACK_PENDING_TASK = "Feedback Pending";
    private String FEEDBACK_GIVEN_TASK = "Feedback Given";

    /**
     * Builds the task tabs for the Deal or Pitch view. Each URL is pageContextURL, then "?" or
     * "&", then "page=" with an encoded status list, then "&" and the user context. For example,
     * "/tasks?filter=x" becomes "/tasks?filter=x&page=...&...".
     */
    private ArrayList<HorizontalTopFilterModel> getDealsPitchFilters(String filterClickType) {
        String userIdentity = getActivity() instanceof MainActivity ? "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData())) : "";
        ArrayList<HorizontalTopFilterModel> horizontalTopFilterModelArrayList = new ArrayList<>();
        String query_connector = "?";

        Uri builtUri = Uri.parse(pageContextURL);
        Set<String> params = builtUri.getQueryParameterNames();

        if (params.size() > 0) {
            query_connector = "&";
        }

        // Deal gives four tabs: Open (value activeTask), On Hold, Rejected (status "Skipped") and
        // Accepted. Any other type gives Pitch's two tabs.
        if (filterClickType.equals("Deal")) {
            HorizontalTopFilterModel open = new HorizontalTopFilterModel();
            open.setLabel(OPEN_TASK);
            open.setValue("activeTask");
            open.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\"]}") + userIdentity);
            open.setMethod("GET");
            horizontalTopFilterModelArrayList.add(open);

            HorizontalTopFilterModel onhold = new HorizontalTopFilterModel();
            onhold.setLabel(ON_HOLD_TASK);
            onhold.setValue(ON_HOLD_TASK);
            onhold.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"On hold\"]}") + userIdentity);
            onhold.setMethod("GET");
            horizontalTopFilterModelArrayList.add(onhold);

            HorizontalTopFilterModel rejected = new HorizontalTopFilterModel();
            rejected.setLabel(REJECTED_TASK);
            rejected.setValue(REJECTED_TASK);
            rejected.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Skipped\"]}") + userIdentity);
            rejected.setMethod("GET");
            horizontalTopFilterModelArrayList.add(rejected);

            HorizontalTopFilterModel accepted = new HorizontalTopFilterModel();
            accepted.setLabel(ACCEPTED_TASK);
            accepted.setValue(ACCEPTED_TASK);
            accepted.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}") + userIdentity);
            accepted.setMethod("GET");
            horizontalTopFilterModelArrayList.add(accepted);
        } else {
            // Feedback Pending covers escalated, delayed, active and on-hold tasks. Feedback Given
            // covers completed and locked ones.
            HorizontalTopFilterModel feedbackPending = new HorizontalTopFilterModel();
            feedbackPending.setLabel(FEEDBACK_PENDING_TASK);
            feedbackPending.setValue(FEEDBACK_PENDING_TASK);
            feedbackPending.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}") + userIdentity);
            feedbackPending.setMethod("GET");
            horizontalTopFilterModelArrayList.add(feedbackPending);

            HorizontalTopFilterModel feedbackGiven = new HorizontalTopFilterModel();
            feedbackGiven.setLabel(FEEDBACK_GIVEN_TASK);
            feedbackGiven.setValue(FEEDBACK_GIVEN_TASK);
            feedbackGiven.setUrl(pageContextURL + query_connector + "page=" + Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}") + userIdentity);
            feedbackGiven.setMethod("GET");
            horizontalTopFilterModelArrayList.add(feedbackGiven);
        }

        return horizontalTopFilterModelArrayList;
    }
}
