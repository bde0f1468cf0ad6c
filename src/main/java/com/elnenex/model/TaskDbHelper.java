package com.elnenex.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens tasks.db, whose app_task_list table holds one row per task with the columns
 * X8DataModel.toContentValues writes.
 */
final class TaskDbHelper extends SQLiteOpenHelper {

    TaskDbHelper(Context context) {
        super(context, "tasks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE app_task_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_type INTEGER,"
                + " app_name TEXT, app_icon TEXT, app_size INTEGER, app_pkg TEXT, app_url TEXT, app_path TEXT,"
                + " task_id INTEGER, status INTEGER, progress INTEGER, error INTEGER, ex BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
