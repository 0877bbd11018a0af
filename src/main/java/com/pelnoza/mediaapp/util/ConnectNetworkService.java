/*
 * Drains resulttasktable on a worker thread, one row per pass. Each pass takes the first row by
 * date, deletes it, and sends a conversion GET carrying the app id, event value, IMEI and an MD5
 * checksum. If sending fails, the row is put back and the run ends, leaving the next start to
 * retry. ConnectNetworkResever starts this service on a connection and
 * DisplayStatusChangedReceiver on its broadcasts.
 */
package com.pelnoza.mediaapp.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;

import com.pelnoza.mediaapp.AppListActivity;

import java.security.NoSuchAlgorithmException;

public class ConnectNetworkService extends Service {

    protected static final String TAG = "ConnectNetworkService";
    /**
     * Sent as the _xevent parameter and also mixed into the checksum.
     */
    protected static final String XUNIQ = "1";

    /*
        * bindService(Intent, ServiceConnection, int)で
        * このServiceへの接続を要求するcomponent（Activityなど）と
        * Serviceとのbindingが行われる時に呼び出される
        * (onUnbindを参照)。
        */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    /*
     * Serviceが起動するときに呼び出される。
     * 未送信の成果を1件ずつ送信する。
     */
    @Override
    public void onStart(Intent intent, int StartId) {

        LogUtil.d(TAG, "onStart()");

        // The work runs on a new thread because onStart runs on the main thread and this loop
        // sleeps and does network I/O; each start creates its own thread.
        Thread task = new Thread() {

            public void run() {
                boolean repeat = true;
                SQLiteDatabase mLocalDB = null;
                LocalSQLiteOpenHelper ldhlpr = new LocalSQLiteOpenHelper(getApplicationContext());

                // Each pass handles one row; repeat turns false when the table is empty or a send
                // fails, which ends the run.
                do
                {
                    boolean openRepeat = false;
                    // DBオープン処理

                    do {
                        try {
                            LogUtil.d(TAG, "DB OPEN 1 START");

                            // Opening retries every second with no limit, and the same pattern is
                            // used for each reopen below.
                            mLocalDB = ldhlpr.getWritableDatabase();
                            LogUtil.d(TAG, "DB OPEN 1 SUCCESS");
                            openRepeat = false;
                        }
                        catch (SQLiteException se) {

                            LogUtil.d(TAG, "DB OPEN 1 ERROR");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            openRepeat = true;
                        }
                    }
                    while( openRepeat == true );

                    //SELECT文発行
                    String queryStringName = "SELECT package_name, app_id FROM resulttasktable ORDER BY date LIMIT 1;";
                    LogUtil.d(TAG,"SELECT DB :" + queryStringName );
                    Cursor cur =  mLocalDB.rawQuery( queryStringName, null );
                    if( cur.getCount() == 0){
                        LogUtil.d(TAG,"SELECT DB NOTFOUND");
                        repeat = false;

                        //クローズ
                        if( cur != null){
                            cur.deactivate();
                            cur.close();
                            cur = null;
                        }

                        mLocalDB.close();//DBクローズ
                    }else{
                        cur.moveToFirst();
                        String pName = cur.getString(cur.getColumnIndex("package_name"));
                        String appId = cur.getString(cur.getColumnIndex("app_id"));

                        if( cur != null){
                            cur.deactivate();
                            cur.close();
                            cur = null;
                        }

                        LogUtil.d(TAG,"SELECT DB package_name:" + pName + " app_id:" + appId);

                        //DELETE文発行
                        LogUtil.d(TAG,"DELETE DB");
                        // The delete matches by package, so every row with that package goes, and
                        // it happens before the request; the failure paths below re-insert one row
                        // with the same values.
                        mLocalDB.delete("resulttasktable", "package_name=?", new String[] { String.valueOf(pName) });
                        mLocalDB.close();//DBクローズ

                        String checkSum;
                        try {
                            // The checksum is computed over appId + "1" + IMEI, e.g. app id "42"
                            // hashes "421" followed by the IMEI; the same IMEI is sent as _xuniq.
                            checkSum = MD5.crypt(appId + XUNIQ + InstPrefs.getIMEI());

                            // The first entry of AppListActivity.DOMAIN_LIST is always used as the
                            // host.
                            String url = "http://"+AppListActivity.DOMAIN_LIST[0]+"/ad/p/cv?";//ドメイン取得
                            url += "_app=" + appId;
                            url += "&_xevent=" + XUNIQ;
                            url += "&_xuniq=" + InstPrefs.getIMEI();
                            url += "&_check=" + checkSum;

                            LogUtil.d(TAG,"request URL:" + url);

                            HttpClientManager hcm = new HttpClientManager(getApplicationContext(),url);

                            boolean ret2 = hcm.httpGetRequest();
                            // On success repeat stays true, so the loop moves on to the next row.
                            if( ret2 == true )
                            {
                                LogUtil.d(TAG,"成果通信成功 app_id:"+appId+" package_name:"+pName);
                            }else{

                                LogUtil.d(TAG,"成果通信失敗 app_id:"+appId+" package_name:"+pName);

                                ContentValues  cv = new ContentValues();
                                cv.put("package_name", pName);
                                cv.put("app_id", appId);
                                cv.put("task_flag", "0");
                                cv.put("date", " ");

                                do {
                                    try
                                    {

                                        LogUtil.d(TAG, "DB OPEN 2-1 START");

                                        mLocalDB = ldhlpr.getWritableDatabase();
                                        LogUtil.d(TAG, "DB OPEN 2-1 END SUCCESS");

                                        openRepeat = false;
                                    }
                                    catch (SQLiteException se) {

                                        LogUtil.d(TAG, "DB OPEN 2-1 END ERROR");
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                        openRepeat = true;
                                    }
                                }
                                while( openRepeat == true );


                                LogUtil.d(TAG, "DB INSERT 1-1 START");
                                mLocalDB.insert("resulttasktable", null, cv);//INSERT分発行
                                LogUtil.d(TAG, "DB INSERT 1-1 END");
                                mLocalDB.close();//DBクローズ
                                // Stopping after one failure avoids retrying the same row in a
                                // tight loop while offline; the next start of the service tries
                                // again.
                                repeat = false;
                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();

                            LogUtil.d(TAG,"成果通信実施前失敗 app_id:"+appId+" package_name:"+pName);

                            ContentValues  cv = new ContentValues();
                            cv.put("package_name", pName);
                            cv.put("app_id", appId);
                            cv.put("task_flag", "0");
                            cv.put("date", " ");

                            do {
                                try
                                {
                                    LogUtil.d(TAG, "DB OPEN 2-1 START");

                                    mLocalDB = ldhlpr.getWritableDatabase();
                                    LogUtil.d(TAG, "DB OPEN 2-1 END SUCCESS");
                                    openRepeat = false;
                                }
                                catch (SQLiteException se) {

                                    LogUtil.d(TAG, "DB OPEN 2-1 END ERROR");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    openRepeat = true;
                                }
                            }
                            while( openRepeat == true );

                            LogUtil.d(TAG, "DB INSERT 1-2 START");
                            mLocalDB.insert("resulttasktable", null, cv);//INSERT分発行
                            LogUtil.d(TAG, "DB INSERT 1-2 END");
                            mLocalDB.close();//DBクローズ
                            repeat = false;
                        }
                    }
                }
                while( repeat == true );
                // stopSelf(StartId) stops the service only when StartId is the most recent start
                // request, so a later start keeps it alive.
                stopSelf(StartId);
            }
        };
        task.start();
    }

}
