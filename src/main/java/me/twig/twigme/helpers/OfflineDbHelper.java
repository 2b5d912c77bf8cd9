/*
 * Keeps an offline cache of server responses and a queue of card interactions in two SQLite tables
 * reached through DbHelper. A caller constructs the helper, calls open() to get the read and write
 * handles, runs its queries, then calls close(); every other method uses those handles, so each
 * one fails if called before open(). Response rows are keyed by url and method, and also by
 * payload for non-GET requests, with the body stored gzipped in json_data. Card interaction rows
 * move between the sync_status values held in the fields: added on insert, unsynced once request
 * data is attached, and added again on reset, with a retry counter limiting resends.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

public class OfflineDbHelper {

    //  Sync status flag for Card Interaction Offline entry
    private int syncStatusCardInteractionAdded = 0;
    /**
     * Written to sync_status by setOfflineCardInteractionData, and the status that
     * getCardUnSyncDataInteractionEntry and getUnSyncDataOfCardInteractionTable select on.
     */
    private int syncStatusCardInteractionUnSynced = 1;
    /**
     * No method of this class reads this value; it reaches the table only when a caller passes it
     * to setSyncStatusOfOfflineCardInteraction.
     */
    private int syncStatusCardInteractionSynced = 2;
    /**
     * Row cap for table_offline, enforced by deleteOldLessFrequentOfflineEntries before every
     * createEntry: 25,000 rows when Constants.IS_WORKFLOW_TYPE_BUSINESS is true, 300 otherwise,
     * read once when the instance is built.
     */
    int maxCount = Constants.IS_WORKFLOW_TYPE_BUSINESS ? 25_000 : 300;

    public int getSyncStatusCardInteractionAdded() {
        return syncStatusCardInteractionAdded;
    }

    /**
     * The status setters change what later calls on this instance write and match; rows already
     * stored keep their old numbers and drop out of the status queries if a value is changed
     * midway.
     */
    public void setSyncStatusCardInteractionAdded(int syncStatusCardInteractionAdded) {
        this.syncStatusCardInteractionAdded = syncStatusCardInteractionAdded;
    }

    public int getSyncStatusCardInteractionUnSynced() {
        return syncStatusCardInteractionUnSynced;
    }

    public void setSyncStatusCardInteractionUnSynced(int syncStatusCardInteractionUnSynced) {
        this.syncStatusCardInteractionUnSynced = syncStatusCardInteractionUnSynced;
    }

    public int getSyncStatusCardInteractionSynced() {
        return syncStatusCardInteractionSynced;
    }

    public void setSyncStatusCardInteractionSynced(int syncStatusCardInteractionSynced) {
        this.syncStatusCardInteractionSynced = syncStatusCardInteractionSynced;
    }

    //Database fields
    private DbHelper dbHelper;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;
    private final Context ourContext;

    /**
     * Only keeps the context; no database is opened until open().
     */
    public OfflineDbHelper(Context c) {
        ourContext = c;
    }

    /**
     * Returns this so construction and opening chain, as in new OfflineDbHelper(c).open(); an
     * SQLException from DbHelper goes to the caller.
     */
    public OfflineDbHelper open() throws SQLException {
        dbHelper = new DbHelper(ourContext);
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Throws NullPointerException if open() was never called, because the fields are still null.
     */
    public void close() {
        readDatabase.close();
        writeDatabase.close();
        dbHelper.close();
    }

    //Adds a row to the off-line table and returns its id, or updates the stored data of an existing row and returns the existing row id
    public long createEntry(String url, String method, String payload, String jsonTxt) {
        // Any exception, from gzip or from SQLite, makes the method return 0, so 0 means nothing
        // was stored.
        try {
            //  First delete some old entries
            deleteOldLessFrequentOfflineEntries("table_offline");

            // Trimming has already run, so a matching row that was among the oldest past maxCount
            // is gone and will be inserted anew; for table_offline the lookup returns the id of
            // the first matching row, not a count.
            long count = checkEntryAlreadyExists("table_offline", url, method, payload, null);
            if (count <= 0) {
                long id = 0;
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("method", method);
                cv.put("payload", payload);
                // json_data holds the bytes from Utils.gzip; getOfflineEntry reverses them with
                // Utils.ungzip, so both sides must stay paired.
                cv.put("json_data", Utils.gzip(jsonTxt));
                // This pattern gives fixed-width timestamps with the most significant field first,
                // so ordering by the modified_date string in the trimming query follows time
                // order.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                cv.put("created_date", sdf.format(date));
                cv.put("modified_date", sdf.format(date));

                // insert returns the new row id, or -1 when SQLite rejects the row, and that value
                // is passed back unchanged.
                id = writeDatabase.insert("table_offline", null, cv);
                Log.e("TwigMe", "Offline page row insert id=" + id);
                return id;
            } else {
                // Only the body and modified_date change; refreshing modified_date moves the row
                // to the newest end of the trimming order, so frequently refreshed pages survive.
                long amountUpdated = 0;
                ContentValues cv = new ContentValues();
                cv.put("json_data", Utils.gzip(jsonTxt));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                cv.put("modified_date", sdf.format(new Date()));
                // For "GET" every row with the url and method is updated whatever payload it
                // holds; other methods must also match the payload, all compared
                // case-insensitively.
                if(method.equals("GET")) {
                    amountUpdated = writeDatabase.update("table_offline", cv, "url=? COLLATE NOCASE and method=? COLLATE NOCASE",
                            new String[]{url, method});
                } else {
                    amountUpdated = writeDatabase.update("table_offline", cv, "url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE ",
                            new String[]{url, method, payload});
                }
                Log.e("TwigMe", "Offline page updated rows=" + amountUpdated);
                // Returns the id found by the lookup so both branches yield a row id; e.g. lookup
                // finds id 42, the update touches 1 row, result 42; when no row was updated, 0 is
                // returned.
                if (amountUpdated > 0) {
                    return count;
                }
                return amountUpdated;
            }
        } catch (Exception e){
            return 0l;
        }
    }

    /*
     * delete particular "off-line" row in table_offline, returns amount of deleted rows or -1 on error
     */
    public long deleteOfflineEntry(String url, String method, String payload) {
        // -1 survives only when delete throws; a successful call with no matching row returns 0.
        long amountDeleted = -1;
        try {
            // Matching mirrors createEntry: GET deletes every row with the url and method
            // regardless of payload, other methods need the payload as well.
            if(method.equals("GET")) {
                amountDeleted = writeDatabase.delete("table_offline", "url=? COLLATE NOCASE and method=? COLLATE NOCASE", new String[]{url, method});
            } else {
                amountDeleted = writeDatabase.delete("table_offline", "url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return amountDeleted;
    }

    /*
    * Delete old entries, keeping only the latest maxCount rows
     */
    private void deleteOldLessFrequentOfflineEntries(String tableName) {
        try {
            // The subquery yields the ids of the maxCount rows with the newest modified_date; e.g.
            // with maxCount 300 and 310 rows, the delete removes the 10 oldest, and with fewer
            // than 300 rows nothing goes. Errors are only printed, so createEntry goes on with an
            // untrimmed table.
            String queryToFetchLatestEntries = "SELECT id FROM " + tableName + " order by modified_date desc limit " + maxCount;
            long amountDeleted = writeDatabase.delete(tableName, "id not in ( " + queryToFetchLatestEntries+ " )", new String[]{});
            Log.e("TwigMe", "Number of deleted entries=" + amountDeleted+ " from table="+tableName);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Returns the id of an existing offline-table row, or the number of existing card interaction rows for the card
     */
    public long checkEntryAlreadyExists(String tableName, String url, String method, String payload, String cardId) {
        int count = 0;
        // For table_offline the result is the id of the first matching row, 0 when none; for
        // table_card_interaction_offline_table it is the number of rows with the card id; any
        // other name returns 0.
        if(tableName.equals("table_offline")) {
            Cursor cursor = null;
            if(method.equalsIgnoreCase("GET")) {
                cursor = readDatabase.rawQuery("select id from " + tableName + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE ", new String[]{url, method});
            } else {
                cursor = readDatabase.rawQuery("select id from " + tableName + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
            }

            // With several matches only the first row's id is used; the query has no ORDER BY, so
            // which row comes first is up to SQLite.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            if(tableName.equals("table_card_interaction_offline_table")) {
                // count(*) always returns exactly one row, so moveToFirst succeeds and a card with
                // no rows yields 0.
                Cursor cursor = readDatabase.rawQuery("select count(*) from " + tableName + " where cardId=? COLLATE NOCASE ", new String[]{cardId});
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                }
            }
        }

        return count;
    }

    /*
     * Returns a offline specific data, of specific row
     */
    public String getOfflineEntry(String url, String method, String payload, boolean needPayload) {
        String jsonString = null;
        // The payload goes through Utils.removeNotRequiredFieldFromPayload before matching, so a
        // row is found only if its stored payload equals that processed form.
        if(payload != null) {
            payload = Utils.removeNotRequiredFieldFromPayload(payload);
        }

        Cursor cursor = null;
        // The payload is part of the match only when needPayload is true and a payload was given;
        // otherwise the first row with the url and method is used, whatever its payload.
        if(needPayload && payload != null) {
            cursor = readDatabase.rawQuery("select * from table_offline where url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
        } else {
            cursor = readDatabase.rawQuery("select * from table_offline where url=? COLLATE NOCASE and method=?  COLLATE NOCASE", new String[]{url, method});
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The blob is ungzipped back to the JSON text stored by createEntry; a decode
                // failure is printed and null is returned, the same result as no matching row.
                jsonString = Utils.ungzip(cursor.getBlob(cursor.getColumnIndex("json_data")));
            }
        } catch(Exception exce){
            exce.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jsonString;
    }

    /**
     * Inserts a card row in the added state with no request data, setting only cardId, card_value
     * and the timestamps; returns the new id, -1 when SQLite rejects it, or 0 on an exception.
     */
    public long createOfflineCardInteractionEntry(String rawJson, String cardId, String cardValue, String url, String method, String payload) {
        try {
            long id = 0;
            ContentValues cv = new ContentValues();

            cv.put("cardId", cardId);
            cv.put("card_value", cardValue);
            cv.put("sync_status", syncStatusCardInteractionAdded);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            cv.put("created_date", sdf.format(date));
            cv.put("modified_date", sdf.format(date));

            id = writeDatabase.insert("table_card_interaction_offline_table", null, cv);
            Log.e("TwigMe", "Offline interaction row insert id=" + id);
            return id;
        } catch (Exception e){
            return 0l;
        }
    }

    /**
     * Changes card_value on every row of the card, matched case-insensitively, and leaves
     * sync_status alone; returns the number of rows changed, 0 when none match or on error.
     */
    public long updateOfflineCardInteractionEntry(String rawJson, String cardId, String cardValue, String url, String method, String payload) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("card_value", cardValue);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));
            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "cardId=? COLLATE NOCASE ", new String[]{cardId});
            return amountUpdated;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the rows deleted: 0 both when the id is absent and on error.
     */
    public long deleteCardInteractionEntry(long interactionTableId) {
        int amountDeleted = 0;
        try {
            amountDeleted = writeDatabase.delete("table_card_interaction_offline_table", "id=" + interactionTableId, new String[]{});
        } catch (Exception e){
            e.printStackTrace();
        }
        return amountDeleted;
    }

    /**
     * Attaches the request to send and marks the card's rows unsynced, which puts them into
     * getUnSyncDataOfCardInteractionTable; sync_fail_retry_count is not touched, so earlier
     * failures still count toward the limit.
     */
    public long setOfflineCardInteractionData(String cardId, String url, String method, String payload) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_url", url);
            cv.put("offline_interaction_method", method);
            cv.put("offline_interaction_send_data", payload);
            cv.put("sync_status", syncStatusCardInteractionUnSynced);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));

            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "cardId=? COLLATE NOCASE ", new String[]{cardId});
            return amountUpdated;
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Sets the row back to the added state with empty request fields and a zero retry count, so it
     * leaves the unsynced queue until setOfflineCardInteractionData is called again.
     */
    public long resetOfflineCardInteractionUnSyncData(int cardInteractionTableId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_url", "");
            cv.put("offline_interaction_method", "");
            cv.put("offline_interaction_send_data", "");
            cv.put("sync_status", syncStatusCardInteractionAdded);
            cv.put("sync_fail_retry_count", 0);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));

            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "id=" + cardInteractionTableId, new String[]{});
            return amountUpdated;
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Returns null when the card has no unsynced row; otherwise a model of the first such row with
     * only id and retry count filled.
     */
    public SyncDataModel getCardUnSyncDataInteractionEntry(String pageUrl, String cardId) {
        Cursor cursor = null;
        SyncDataModel syncDataModel = null;
        try {
            cursor = readDatabase.rawQuery("select * from table_card_interaction_offline_table where cardId=? COLLATE NOCASE and sync_status=" + syncStatusCardInteractionUnSynced, new String[]{cardId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                syncDataModel = new SyncDataModel();
                syncDataModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                syncDataModel.setSyncRetryCount(cursor.getInt(cursor.getColumnIndex("sync_fail_retry_count")));
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return  syncDataModel;
    }

    /*
     * fetch the un-synced card interactions with fewer than 5 failed sync retries
     * */
    public ArrayList<SyncDataModel> getUnSyncDataOfCardInteractionTable() {
        ArrayList<SyncDataModel> allData =  new ArrayList<>();
        String[] columns = new String[]{ "id", "cardId", "offline_interaction_url", "offline_interaction_method",
                "offline_interaction_send_data", "sync_status", "sync_fail_retry_count", "created_date", "modified_date"};

        // Selects unsynced rows that failed fewer than 5 times, oldest created_date first; e.g. a
        // row with retry count 4 is still returned, one at 5 is skipped until its count is reset.
        // The list is empty, never null, when nothing matches.
        Cursor cursor = readDatabase.query("table_card_interaction_offline_table", columns, "sync_status=" + getSyncStatusCardInteractionUnSynced() + " and sync_fail_retry_count<5", null, null, null, "created_date ASC");

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SyncDataModel mr =  new SyncDataModel();
                mr.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mr.setCardId(cursor.getString(cursor.getColumnIndex("cardId")));
                mr.setUrl(cursor.getString(cursor.getColumnIndex("offline_interaction_url")));
                mr.setMethod(cursor.getString(cursor.getColumnIndex("offline_interaction_method")));
                mr.setJsonData(cursor.getString(cursor.getColumnIndex("offline_interaction_send_data")));
                mr.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
                mr.setSyncRetryCount(cursor.getInt(cursor.getColumnIndex("sync_fail_retry_count")));
                // The date strings are parsed with Utils.parseDateTime and were written with the
                // same SimpleDateFormat pattern used throughout this class.
                mr.setCreated_at(Utils.parseDateTime(cursor.getString(cursor.getColumnIndex("created_date"))));
                mr.setUpdated_at(Utils.parseDateTime(cursor.getString(cursor.getColumnIndex("modified_date"))));
                allData.add(mr);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return  allData;
    }


    /**
     * Writes the given status as is, without checking it against the three fields; returns rows
     * changed, 0 for an unknown id or on error.
     */
    public long setSyncStatusOfOfflineCardInteraction(long cardInteractionTableId, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("sync_status", status);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));

            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "id=" + cardInteractionTableId, new String[]{});
            return amountUpdated;
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Stores the caller's count directly instead of incrementing, so the caller works out the next
     * value; a count of 5 or more keeps the row out of getUnSyncDataOfCardInteractionTable.
     */
    public long setFailRetryCountOfOfflineCardInteraction(int cardInteractionTableId, int retryCount) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("sync_fail_retry_count", retryCount);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));

            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "id=" + cardInteractionTableId, new String[]{});
            return amountUpdated;
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Replaces only the request body of one row, keeping its url, method and status; returns rows
     * changed, or 0.
     */
    public long setOfflineInteractionSendDataOfOfflineCardInteraction(long rowId, String data) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_send_data", data);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", sdf.format(new Date()));

            int amountUpdated = writeDatabase.update("table_card_interaction_offline_table", cv, "id=" + rowId, new String[]{});
            return amountUpdated;
        } catch (Exception ex) {
            return 0l;
        }
    }
}
