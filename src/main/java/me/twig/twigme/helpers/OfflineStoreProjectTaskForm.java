/*
 * Runs on a background thread in two phases. First, every given page description is added to the
 * fetch queue. Then every row the queue reports as unfetched is requested from the server, and the
 * response is stored in the offline cache. For each stored answer, the queue row is updated with
 * the new cache row id and the number of elements in the response's data. A failure on one page is
 * logged, and the other pages carry on.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.global.TwigMe;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

/**
 * Caches project pages for offline use: queues their URLs, fetches each one not fetched yet and
 * stores the answer in the offline cache, marking the queue row with its task count.
 */
public class OfflineStoreProjectTaskForm extends AsyncTask<ProjectTaskFormUrls, Void, Void> {
    private final Context context;

    public OfflineStoreProjectTaskForm(Context context) {
        // Holds the application context, not the caller's, and falls back to the global one when
        // given null, so the task does not keep a screen alive while it runs.
        this.context = context != null ? context.getApplicationContext() : TwigMe.getAppContext();
    }

    @Override
    protected Void doInBackground(ProjectTaskFormUrls... projectTaskFormUrls) {
        // Both helpers are opened before either phase starts and closed together at the end of the
        // run.
        OfflineStoreProjectTaskFormDbHelper queueDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        try {
            queueDbHelper.open();
            offlineDbHelper.open();
            for (ProjectTaskFormUrls urls : projectTaskFormUrls) {
                if (urls == null || urls.getProjectTaskFormUrlDetails() == null) {
                    continue;
                }
                for (ProjectTaskFormUrlDetails details : urls.getProjectTaskFormUrlDetails()) {
                    // The queue looks rows up by jsonData as a bound value, which may not be null
                    queueDbHelper.createProjectTaskFormEntry(details.getUrl(), details.getMethod(),
                            details.getJsonData() != null ? details.getJsonData() : "", details.getContext(), details.getProjectId());
                }
            }

            // The inserts above finish first, so rows added in this run are already in the table
            // when the queue is read.
            for (SyncDataModel row : queueDbHelper.getUnFetchedUrls()) {
                try {
                    // A missing method falls back to GET for both the request and the cache entry,
                    // so the cache row records the method that was actually used.
                    String method = row.getMethod() != null ? row.getMethod() : "GET";
                    // An empty jsonData, which is how the queue holds a missing body, is turned
                    // back into null before the request.
                    String jsonData = row.getJsonData() != null && row.getJsonData().length() > 0 ? row.getJsonData() : null;
                    String text = TwigmeAPI.request(TwigmeAPI.resolveUrl(row.getUrl()), method, jsonData);
                    // The cached payload is the body after
                    // Utils.removeNotRequiredFieldFromPayload, while the request itself was sent
                    // with the full body.
                    long offlineRowId = offlineDbHelper.createEntry(row.getUrl(), method, Utils.removeNotRequiredFieldFromPayload(jsonData), text);
                    // The queue row is updated only when the cache insert returned a positive row
                    // id; otherwise it is left as it was.
                    if (offlineRowId > 0) {
                        queueDbHelper.updateProjectTaskFormEntry(String.valueOf(row.getId()), String.valueOf(offlineRowId), countElements(text));
                    }
                } catch (Exception e) {
                    Log.e("TwigMe", "Project page not cached: " + row.getUrl() + " " + e);
                }
            }
            offlineDbHelper.close();
            queueDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the length of the elements array inside the response's data object. For example, a
     * data object whose elements array has 3 entries gives 3. The result is 0 when the text is not
     * a JSON object or either key is missing.
     */
    private static int countElements(String text) {
        try {
            JSONObject data = new JSONObject(text).optJSONObject("data");
            JSONArray elements = data != null ? data.optJSONArray("elements") : null;
            return elements != null ? elements.length() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
