package com.pelnoza.mediaapp.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

/**
 * クリック済み(targetpackagetable)のアプリのうちインストールされたものを
 * 未送信の成果(resulttasktable)へ移す。
 * ConnectNetworkServiceより先にメインスレッドで実行される。
 */
public class ResultSendSupportService extends Service {

    protected static final String TAG = "ResultSendSupportService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int StartId) {

        LogUtil.d(TAG, "onStart()");

        SQLiteDatabase mLocalDB = new LocalSQLiteOpenHelper(getApplicationContext()).getWritableDatabase();
        Cursor cur = mLocalDB.rawQuery("SELECT package_name, app_id FROM targetpackagetable;", null);
        while (cur.moveToNext()) {
            String pName = cur.getString(0);
            String appId = cur.getString(1);
            try {
                getPackageManager().getPackageInfo(pName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // 未インストール
                continue;
            }
            LogUtil.d(TAG, "installed package_name:" + pName + " app_id:" + appId);

            ContentValues cv = new ContentValues();
            cv.put("package_name", pName);
            cv.put("app_id", appId);
            cv.put("task_flag", "0");
            cv.put("date", " ");
            mLocalDB.insert("resulttasktable", null, cv);
            mLocalDB.delete("targetpackagetable", "package_name=?", new String[] { pName });
        }
        cur.close();
        mLocalDB.close();
        stopSelf(StartId);
    }
}
