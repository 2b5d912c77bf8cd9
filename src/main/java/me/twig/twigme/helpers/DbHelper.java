/*
 * Creates the three tables of the local SQLite store the first time the database is opened. On any
 * version change it drops them and creates them again, so an upgrade keeps no rows.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the offline page cache, offline card interactions and the project cache queue.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "twigme.db";
    /**
     * Raising this number runs onUpgrade, which deletes every stored row instead of migrating it.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table uses an AUTOINCREMENT id, so ids are not reused after rows are deleted.
        // sync_status, sync_fail_retry_count and is_response_fetched start at 0 for each new row.
        db.execSQL("CREATE TABLE table_offline (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, method TEXT, payload TEXT,"
                + " json_data BLOB, created_date TEXT, modified_date TEXT)");
        db.execSQL("CREATE TABLE table_card_interaction_offline_table (id INTEGER PRIMARY KEY AUTOINCREMENT, cardId TEXT, card_value TEXT,"
                + " offline_interaction_url TEXT, offline_interaction_method TEXT, offline_interaction_send_data TEXT,"
                + " sync_status INTEGER DEFAULT 0, sync_fail_retry_count INTEGER DEFAULT 0, created_date TEXT, modified_date TEXT)");
        db.execSQL("CREATE TABLE project_tasks_forms_fetch_table_name (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, method TEXT, jsonData TEXT,"
                + " context TEXT, is_response_fetched INTEGER DEFAULT 0, offline_table_row_id TEXT, tasks_count INTEGER, project_id TEXT,"
                + " created_date TEXT, modified_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drop run even when one of the tables was never created.
        db.execSQL("DROP TABLE IF EXISTS table_offline");
        db.execSQL("DROP TABLE IF EXISTS table_card_interaction_offline_table");
        db.execSQL("DROP TABLE IF EXISTS project_tasks_forms_fetch_table_name");
        onCreate(db);
    }
}
