/*
 * Tracks which project task and form requests still need fetching for offline use, in one SQLite
 * table reached through DbHelper. A caller opens the helper, records each request with
 * createProjectTaskFormEntry as unfetched, reads the queue with getUnFetchedUrls or
 * getNumberOfUnFetchEntries, and after a response marks the row fetched with
 * updateProjectTaskFormEntry, storing an offline_table_row_id and task count.
 * getProjectFetchProgress reports the state per project, and the delete methods prune rows of
 * projects no longer wanted. Every method needs open() to have run first, and close() ends the
 * use.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

public class OfflineStoreProjectTaskFormDbHelper {

    /**
     * Limit on how many of the newest unfetched 'tasksAll' rows decide which projects the pruning
     * query keeps; read from Constants when the instance is built.
     */
    int projectToBeCached = Constants.PROJECT_TO_BE_CACHED;

    //Database fields
    private DbHelper dbHelper;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;
    private final Context ourContext;

    public OfflineStoreProjectTaskFormDbHelper(Context c) {
        ourContext = c;
    }

    /**
     * Returns this for chaining; an SQLException from DbHelper goes to the caller.
     */
    public OfflineStoreProjectTaskFormDbHelper open() throws SQLException {
        dbHelper = new DbHelper(ourContext);
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Throws NullPointerException if open() was never called, since the fields are still null.
     */
    public void close() {
        readDatabase.close();
        writeDatabase.close();
        dbHelper.close();
    }

    public long createProjectTaskFormEntry(String url, String method, String jsonTxt, String context, String projectId) {
        try {
            // A row with the same url, method and body, compared case-insensitively, blocks the
            // insert, so repeating a request returns 0 instead of adding a second row; otherwise
            // the new id, or -1 from a rejected insert, is returned.
            long count = checkEntryAlreadyExists("project_tasks_forms_fetch_table_name", url, method, jsonTxt);
            if (count <= 0) {
                long id = 0;
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("method", method);
                cv.put("jsonData", jsonTxt);
                cv.put("context", context);
                // Rows start at "0"; getUnFetchedUrls and getNumberOfUnFetchEntries select on this
                // value, so the new row joins the fetch queue.
                cv.put("is_response_fetched", "0");
                cv.put("project_id", projectId);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                cv.put("created_date", sdf.format(date));
                cv.put("modified_date", sdf.format(date));
                id = writeDatabase.insert("project_tasks_forms_fetch_table_name", null, cv);
                Log.e("TwigMe", "Project-Task-Form row insert id=" + id);
                return id;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Marking the row "1" takes it out of the unfetched queue; rowId is bound against id, and the
     * result is rows changed, 0 for an unknown id or on error.
     */
    public long updateProjectTaskFormEntry(String rowId, String offlineTableRowId, int tasksCount) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_response_fetched", "1");
            cv.put("offline_table_row_id", offlineTableRowId);
            cv.put("tasks_count", tasksCount);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));
            long amountUpdated = writeDatabase.update("project_tasks_forms_fetch_table_name", cv, "id=? ", new String[]{rowId});
            Log.e("TwigMe", "Project task form table updated rows=" + amountUpdated);
            return amountUpdated;
        } catch (Exception e){
            e.printStackTrace();
            return 0l;
        }
    }

    /*
    * Remove fetched entries of projects that are not among the latest un-fetched 'tasksAll' entries
     */
    private void deleteOldLessFrequentProjectTaskFormEntries() {
        Cursor cursor = null;
        try {
            // Lists the project ids of the newest projectToBeCached unfetched 'tasksAll' rows,
            // ties on modified_date broken by id.
            String queryToFetchLatestEntries = "SELECT project_id FROM project_tasks_forms_fetch_table_name where context='tasksAll'"
                    + " and is_response_fetched=0 order by modified_date desc, id limit " + projectToBeCached;

            cursor = readDatabase.rawQuery(queryToFetchLatestEntries, new String[]{});
            // The delete runs only when that list is non-empty, because NOT IN an empty result is
            // true for every row and would remove all fetched rows; e.g. with a limit of 3 and
            // unfetched rows for A, B, C, D newest first, fetched rows of D and of unlisted
            // projects go while those of A to C stay.
            if (cursor != null && cursor.getCount() > 0) {
                //  delete only fetched records whose project is not in the latest records
                long amountDeleted = writeDatabase.delete("project_tasks_forms_fetch_table_name", "is_response_fetched=1 and project_id not in ( " + queryToFetchLatestEntries + " )", new String[]{});
                Log.e("TwigMe", "Number of deleted entries from project_tasks_forms_fetch_table_name=" + amountDeleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public void deleteProjectTaskFormEntriesExcept(ArrayList<String> projectsWithModifiedDateIsAvailable){
        try {

            //  Delete the entries of all projects not in the given list
            String[] projectIds = projectsWithModifiedDateIsAvailable.toArray(new String[0]);
            // One ? per id so each id is bound, not spliced into the SQL; e.g. three ids give "?,
            // ?, ?". Unlike the private pruning, unfetched rows of other projects are deleted too.
            String placeholders = TextUtils.join(", ", Collections.nCopies(projectIds.length, "?"));
            long amountDeleted = writeDatabase.delete("project_tasks_forms_fetch_table_name", "project_id not in ( " + placeholders + " )", projectIds);
            Log.e("TwigMe", "Number of deleted entries from project_tasks_forms_fetch_table_name=" + amountDeleted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a count, not a row id; the payload argument is compared with the jsonData column.
     */
    public long checkEntryAlreadyExists(String tableName, String url, String method, String payload) {
        Cursor cursor = readDatabase.rawQuery("select count(*) from " + tableName + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE and jsonData=? COLLATE NOCASE ", new String[]{url, method, payload});
        int count = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /*
    *   Get number of still un-fetched urls
    */
    public int getNumberOfUnFetchEntries() {
        String[] columns = new String[]{ "id"};
        // Counts by the cursor's row count, fetching only id; 0 when no row is unfetched.
        Cursor cursor = readDatabase.query("project_tasks_forms_fetch_table_name", columns, "is_response_fetched = '0'", null, null, null, null);

        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /*
     * get the un-fetched urls
     */
    public ArrayList<SyncDataModel> getUnFetchedUrls() {
        ArrayList<SyncDataModel> allData =  new ArrayList<>();
        String[] columns = new String[]{ "id", "url", "method",
                "jsonData", "context", "is_response_fetched", "created_date", "modified_date", "offline_table_row_id", "project_id"};

        // Oldest created_date first, so requests are fetched in the order they were recorded; the
        // list is empty, never null, when the queue is empty.
        Cursor cursor = readDatabase.query("project_tasks_forms_fetch_table_name", columns, "is_response_fetched=0", null, null, null, "created_date ASC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SyncDataModel mr = new SyncDataModel();
                mr.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mr.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                mr.setMethod(cursor.getString(cursor.getColumnIndex("method")));
                mr.setJsonData(cursor.getString(cursor.getColumnIndex("jsonData")));
                mr.setPageContext(cursor.getString(cursor.getColumnIndex("context")));
                mr.setIsResponseFetched(cursor.getString(cursor.getColumnIndex("is_response_fetched")));
                mr.setOfflineTableRowId(cursor.getString(cursor.getColumnIndex("offline_table_row_id")));
                mr.setCreated_at(Utils.parseDateTime(cursor.getString(cursor.getColumnIndex("created_date"))));
                mr.setUpdated_at(Utils.parseDateTime(cursor.getString(cursor.getColumnIndex("modified_date"))));
                mr.setProjectId(cursor.getString(cursor.getColumnIndex("project_id")));
                allData.add(mr);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return allData;
    }

    /*
     *  Fetch the given projects and their fetch-status
     * */
    public ArrayList<ProjectProgressFetchedModel> getProjectFetchProgress(String projectIdsToString) {
        ArrayList<ProjectProgressFetchedModel> allData =  new ArrayList<>();
        String[] columns = new String[]{"project_id", "is_response_fetched", "tasks_count", "context"};

        // projectIdsToString goes verbatim inside IN ( ), so it must already be a comma-separated
        // SQL list such as '7','9'; there is one model per row, so a project with several contexts
        // appears several times.
        Cursor cursor = readDatabase.query("project_tasks_forms_fetch_table_name", columns, "project_id in ( "+projectIdsToString+" )", null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProjectProgressFetchedModel mr = new ProjectProgressFetchedModel();
                mr.setProjectId(cursor.getString(cursor.getColumnIndex("project_id")));
                mr.setIsResponseFetched(cursor.getInt(cursor.getColumnIndex("is_response_fetched")));
                mr.setTasksCount(cursor.getInt(cursor.getColumnIndex("tasks_count")));
                mr.setApiContext(cursor.getString(cursor.getColumnIndex("context")));
                allData.add(mr);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return allData;
    }
}
