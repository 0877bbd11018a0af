package com.pelnoza.mediaapp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ローカルDB
 * targetpackagetable : クリックしたアプリ(インストール待ち)
 * resulttasktable : 未送信の成果
 */
public class LocalSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "local.db";
	private static final int DB_VERSION = 1;

	public LocalSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE targetpackagetable (package_name TEXT, app_id TEXT, task_flag TEXT, date TEXT);");
		db.execSQL("CREATE TABLE resulttasktable (package_name TEXT, app_id TEXT, task_flag TEXT, date TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
