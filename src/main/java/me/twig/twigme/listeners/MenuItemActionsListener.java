/*
 * An action is carried out either from a menu click, which always reports the click as consumed,
 * or from a direct call to run(). run() ignores null actions and types other than FETCH. When
 * MainActivity is the host, it appends the user context to the URL, then fetches asynchronously.
 * On success the response opens as a page, but only if the activity is still alive; on failure the
 * result's message is shown in a toast.
 */
package me.twig.twigme.listeners;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.MenuItem;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

/**
 * Runs one server action (a menu item or a card tap): a FETCH opens the response as a new page.
 */
public class MenuItemActionsListener implements MenuItem.OnMenuItemClickListener {
    private final Context context;
    private final Activity activity;
    private final InputWidgetDataSource action;

    public MenuItemActionsListener(Context context, Activity activity, InputWidgetDataSource action) {
        this.context = context;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        run();
        return true;
    }

    /**
     * FETCH fetches the action URL and hands the answer to MainActivity; other types are logged.
     */
    public void run() {
        // A null action does nothing and logs nothing.
        if (action == null)
            return;
        // The type comparison ignores case, so fetch and Fetch are accepted as well.
        if (!"FETCH".equalsIgnoreCase(action.getActionType())) {
            Log.e("TwigMe", "Unsupported action type: " + action.getActionType());
            return;
        }
        String method = action.getMethod() == null ? "GET" : action.getMethod();
        // Example: a URL with no query gets ? followed by the context parameter, while one that
        // already has ?id=5 gets & instead. A null URL, or a host that is not MainActivity, leaves
        // the URL unchanged.
        String url = action.getActionUrl();
        // The user context goes with the request, as on every URL the fragments build
        if (activity instanceof MainActivity && url != null)
            url = url.concat(Uri.parse(url).getQueryParameterNames().size() == 0 ? "?" : "&").concat(Utils.makeUserContextUrlParameter(((MainActivity) activity).getCurrentSelectedContextData()));
        // The callbacks can arrive after the user has left the screen, which is why success checks
        // isFinishing before opening the page.
        TwigmeAPI.fetch(context, url, method, action.getData(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                // The same action goes along with the response text and the result's local helper,
                // so MainActivity can build the new page from all three.
                if (activity instanceof MainActivity && !activity.isFinishing())
                    ((MainActivity) activity).openPage(result.getResponseText(), action, result.getApiLocalHelper());
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(context, result.getFailureMessage());
            }
        });
    }
}
