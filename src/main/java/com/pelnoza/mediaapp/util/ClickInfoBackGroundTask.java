/*
 * Sends a GET to the constructor URL, reads the whole body as UTF-8 text, and treats the call as
 * successful only if the body is exactly "OK". On success it records the package and app id in
 * targetpackagetable unless that package is already there. It then broadcasts "COMPLETE_ClickInfo"
 * with the result and the body text. Callers must execute it with params[0] as the package name
 * and params[1] as the app id.
 */
package com.pelnoza.mediaapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ClickInfoBackGroundTask extends AsyncTask<String, Boolean, Boolean>{
    public  static final String TAG = "ClickInfoBackGroundTask";

    private Context mContext;
    private String mUrl;
    private String mMessage;


    public ClickInfoBackGroundTask(Context con,String url) {
        mContext = con;
        mUrl = url;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        boolean ret = true;
        HttpClientManager hcm = new HttpClientManager(mContext,mUrl);

        ret = hcm.httpGetRequest();
        if( ret == false )
        {
            return false;
        }

        InputStream stream = hcm.getStream();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String str;
            StringBuffer buf = new StringBuffer();
            // readLine drops line terminators and the pieces are joined with nothing between them,
            // so "OK\n" becomes "OK" and passes the check below.
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }
            mMessage = buf.toString();
        } catch (UnsupportedEncodingException e) {
            // エンコーディングは未対応
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Any body other than exactly "OK" fails; a failure here skips the database write.
        if( mMessage != null && !mMessage.equals("OK") ) {
            return false;
        }
        else if( mMessage == null ) {
            return false;
        }
        else {
            insertTable(params[0],params[1]);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if( result )
        {

        }

        Intent in = new Intent("COMPLETE_ClickInfo");
        in.putExtra("HTTPresult", result);
        // Message stays null when the request or the read failed before mMessage was assigned.
        in.putExtra("Message", mMessage);
        mContext.sendBroadcast(in);
    }

    /**
     * ローカルDBへデータを登録する関数
     *
     * @param package_name パッケージ名
     * @param app_id アプリID
     *
     */
    private void insertTable(String package_name,String app_id) {
        LocalSQLiteOpenHelper ldhlpr = new LocalSQLiteOpenHelper( mContext );
        SQLiteDatabase mLocalDB = null;

        // The open is retried once a second with no limit until getWritableDatabase succeeds; the
        // sleep blocks only this background thread.
        boolean openRepeat = false;
        // DBオープン処理

        do {
            try {

                LogUtil.d(TAG, "DB OPEN 1 START");


                mLocalDB = ldhlpr.getWritableDatabase();

                LogUtil.d(TAG, "DB OPEN 1 END SUCCESS");
                openRepeat = false;
            }
            catch (SQLiteException se) {
                LogUtil.d(TAG, "DB OPEN 1 END ERROR");
                SystemClock.sleep(1000);
                openRepeat = true;
            }
        }
        while( openRepeat == true );

        //SELECT文発行
        String queryStringName = "SELECT package_name FROM targetpackagetable WHERE package_name = ?;";
        LogUtil.d(TAG,"SELECT DB :" + queryStringName );
        Cursor cur =  mLocalDB.rawQuery( queryStringName, new String[] { String.valueOf(package_name) } );
        // The insert happens only when the package is absent, so repeated clicks for one package
        // leave a single row, with task_flag "0" and date set to one space.
        if( cur.getCount() == 0){
            LogUtil.d(TAG,"SELECT DB NOTFOUND");

            //クローズ
            if( cur != null){
                cur.deactivate();
                cur.close();
                cur = null;
            }

            ContentValues  cv = new ContentValues();
            cv.put("package_name", package_name);
            cv.put("app_id", app_id);
            cv.put("task_flag", "0");
            cv.put("date", " ");
            LogUtil.d(TAG,"DB INSERT START");
            mLocalDB.insert("targetpackagetable", null, cv);//INSERT分発行
            LogUtil.d(TAG,"DB INSERT END");

            mLocalDB.close();//DBクローズ

        }else{
            LogUtil.d(TAG,"SELECT DB FOUND");

            //クローズ
            if( cur != null){
                cur.deactivate();
                cur.close();
                cur = null;
            }

            mLocalDB.close();//DBクローズ
        }
    }
}
