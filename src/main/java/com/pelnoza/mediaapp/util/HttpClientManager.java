/*
 * Performs one blocking HTTP GET with a fixed User-Agent, browser-compatible cookie handling and
 * timeouts of 10 s to connect and 90 s for data, after first checking that a network is connected.
 * The whole body is buffered in memory and, for a 200 response, handed back as a
 * ByteArrayInputStream through the getters. A missing network, a non-200 status or an IOException
 * returns false. An optional listener is told when the response has arrived, before the body is
 * read.
 */
package com.pelnoza.mediaapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 外部へURLリクエストして、レスポンスを取得するクラス
 *
 */
public class HttpClientManager {

    // for LOG
    public static final String TAG = "HttpClientManager";

    /**
     * setStream and setXMLStream both write this one field, so getStream and getXMLStream always
     * return the same stream.
     */
    private InputStream mIs = null;

    /**
     * Static, so creating any instance replaces the context used by every instance and by
     * chkNetworkStatus.
     */
    private static Context mContext = null;

    private String mRequestUrl = null;

    /**
     * It is private and static, and this class only ever sets it to -1. Once any instance sees a
     * body that does not start with "<?xml", later 200 responses are stored through setStream for
     * the rest of the process.
     */
    private static int nFlag = 0;

    public interface OnHttpFinishListener {
        public void onFinish();
    }

    /**
     * Package-private, so code in this package may also assign it directly. null means no
     * callback.
     */
    OnHttpFinishListener listener = null;

    public void setOnHttpFinishListener(OnHttpFinishListener l) {
        listener = l;
    }

    public HttpClientManager(Context context, String url)
    {
        mContext = context;
        mRequestUrl = url;
    }

    public void setXMLStream(InputStream is)
    {
        this.mIs = is;
    }

    public InputStream getXMLStream()
    {
        return mIs;
    }

    public void setStream(InputStream is)
    {
        this.mIs = is;
    }

    public InputStream getStream()
    {
        return mIs;
    }

    /**
     * HTTPでリクエスト
     * @return
     *              正常・・・true
     *              異常・・・false
     */
    public boolean httpGetRequest() {
        HttpClient httpclient = new DefaultHttpClient();
        /*
         * "In order to recognize cookie that variable use^^.
         * Try a following method."
         */
        httpclient.getParams().setParameter(
                ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);

        HttpParams httpParameters = httpclient.getParams();
        // 接続タイムアウト
        HttpConnectionParams.setConnectionTimeout(httpParameters, 1000 * 10);
        // データ受信タイムアウト
        HttpConnectionParams.setSoTimeout(httpParameters, 1000 * 90);
        // ネットワーク環境をチェック
        if(chkNetworkStatus() == false)
        {
            // ネットワークが使用できる状態じゃなければエラーで返す
            return false;
        }

        HttpGet httpget = new HttpGet(mRequestUrl);
        /*
         * User-Agentヘッダ設定
         * 「ADMAGE」＋OS種類＋「/」+SDKバージョン番号＋「/」＋mediaアプリの種別
         */
        httpget.setHeader("User-Agent","ADMAGESMPHSDK" + "/Android" + "/v1.0" + "/AFNET" + "/MEDIA");

        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            if (listener != null) {
                listener.onFinish();
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteArrayOutputStream);
            // Decodes the body with the platform default charset and looks for an XML declaration
            // at offset 0. A leading byte-order mark or whitespace makes this false.
            boolean ret = byteArrayOutputStream.toString().startsWith("<?xml", 0);
            if ( ret == false ){
                nFlag = -1;
            }

            // The status is checked only after the body has been read, so an error page is
            // downloaded in full before false is returned.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // レスポンスエラーの場合はfalseで返す
                return false;
            }

            // ByteArrayInputStreamからInputStreamへ
            InputStream stream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            if (nFlag != 0)
                setStream(stream);
            else
                setXMLStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs for every exit from the try, including the non-200 return, and releases the
            // client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        return true;
    }

    /**
     * ネットワークに接続するかを判別する
     * @return
     *              接続できる・・・true
     *              接続できない・・・false
     */
    public static boolean chkNetworkStatus() {
        // Static, and reads the static context, so a constructor must have run at least once
        // before this is called; otherwise mContext is null and getSystemService throws
        // NullPointerException. A network that exists but is not connected counts as unavailable.
        ConnectivityManager cManager;
        NetworkInfo info;

        cManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        info = cManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

}
