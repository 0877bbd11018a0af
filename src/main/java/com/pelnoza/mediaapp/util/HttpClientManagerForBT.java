/*
 * Fetches the web-clip configuration with a blocking HTTP GET that carries the User-Agent and
 * Cookie supplied by WebClipActivity, then sorts the reply into one success path and several
 * reported failures. Only a 200 response whose body starts with "<?xml" returns true, after the
 * buffered body is stored in the static stream that HttpBackGroundTask then parses. A 200 with any
 * other body opens WebClipActivity with that body. A 408 or 504 while the network is down sends
 * OUTOFRANGE, and other statuses or I/O exceptions send NETERROR, each after the progress dialog
 * is closed. The connectivity check runs first and uses the static context set by the constructor.
 */
package com.pelnoza.mediaapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnoza.mediaapp.WebClipActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 外部へURLリクエストして、レスポンスを取得するクラス
 *
 */
public class HttpClientManagerForBT {

    // for LOG
    public static final String TAG = "HttpClientManager";

    /**
     * Static, so HttpBackGroundTask reads the XML response through the static getXMLStream after
     * httpGetRequest has returned true.
     */
    private static InputStream mIs = null;

    /**
     * Static so that the static chkNetworkStatus can read it. Each new instance replaces it, and
     * it must be set before that method is called.
     */
    private static Context mContext = null;

    private String mRequestUrl = null;

    /**
     * -1 when the last response body did not start with "<?xml".
     */
    private static int nFlag = 0;

    public interface OnHttpFinishListener {
        public void onFinish();
    }

    OnHttpFinishListener listener = null;

    public void setOnHttpFinishListener(OnHttpFinishListener l) {
        listener = l;
    }

    /**
     * Assigns the shared static context before anything else runs, which the chkNetworkStatus call
     * inside httpGetRequest depends on.
     */
    public HttpClientManagerForBT(Context context, String url)
    {
        mContext = context;
        mRequestUrl = url;
    }

    public void setXMLStream(InputStream is)
    {
        mIs = is;
    }

    public static InputStream getXMLStream()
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
        LogUtil.d(TAG, "httpGetRequest start ");
        HttpClient httpclient = new DefaultHttpClient();
        /*
         * "In order to recognize cookie that variable use^^.
         * Try a following method."
         */
        httpclient.getParams().setParameter(
                ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);

        // Timeouts are 10 s to connect and 30 s between data packets. If either expires, the
        // resulting exception is caught below and turned into NETERROR.
        HttpParams httpParameters = httpclient.getParams();
        // 接続タイムアウト
        HttpConnectionParams.setConnectionTimeout(httpParameters, 1000 * 10);
        // データ受信タイムアウト
        HttpConnectionParams.setSoTimeout(httpParameters, 1000 * 30);
        // ネットワーク環境をチェック
        if(chkNetworkStatus() == false)
        {
            // OUTOFRANGE means no usable network; the progress dialog is closed first so the error
            // dialog is not hidden behind it.
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.OUTOFRANGE);
            mContext.sendBroadcast(in);
            // ネットワークが使用できる状態じゃなければエラーで返す
            return false;
        }

        HttpGet httpget = new HttpGet(mRequestUrl);
        /*
         * User-Agentヘッダ設定
         */
        httpget.setHeader("User-Agent",WebClipActivity.getUserAgent());
       /*
        * Cookieヘッダ設定
        */
        httpget.setHeader("Cookie",WebClipActivity.getCookie());
        HttpResponse response;
        try {
            // Converting the URI to a URL can throw MalformedURLException, an IOException, which
            // reaches the final catch as NETERROR before any request is sent.
            LogUtil.i(TAG,"[Methods]: " + httpget.getMethod() + " [URL]: " + httpget.getURI().toURL().toString());
            Header[] header = httpget.getAllHeaders();
            for ( Header obj : header )
            {
                // Cookieの値はログに出さない
                String value = "Cookie".equalsIgnoreCase(obj.getName()) ? "***" : obj.getValue();
                LogUtil.i(TAG,"[Header][Name]: " + obj.getName() + " [Value]: " + value);
            }
            // Blocks until the status line and headers arrive. The listener below fires before the
            // body is read.
            response = httpclient.execute(httpget);
            if (listener != null) {
                listener.onFinish();
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole body is buffered in memory so it can be tested for XML, logged, and then
            // replayed as a stream.
            response.getEntity().writeTo(byteArrayOutputStream);
            boolean ret = byteArrayOutputStream.toString().startsWith("<?xml", 0);
            // Recomputed for each response, so an earlier non-XML reply does not affect this one.
            // For example, a body beginning "<html>" gives -1 and one beginning "<?xml version"
            // gives 0.
            nFlag = ret ? 0 : -1;
            LogUtil.i(TAG,byteArrayOutputStream.toString());
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // ByteArrayInputStreamからInputStreamへ
                InputStream stream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                LogUtil.d(TAG, "nFlag = " + Integer.toString(nFlag));
                if ( nFlag == 0 ) {
                    LogUtil.d(TAG, "respons is xml");
                    setXMLStream(stream);
                    return true;
                } else {
                    LogUtil.d(TAG, "respons is html");
                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a context that is
                    // not an Activity. The body travels in the LINKURL extra, with STARTFLAG set
                    // to "errhtml".
                    Intent i = new Intent(mContext,WebClipActivity.class);
                    // The raw bytes are decoded as Shift_JIS for display; the XML path hands them
                    // to the parser as they are.
                    i.putExtra("LINKURL", byteArrayOutputStream.toString("Shift_JIS"));
                    i.putExtra("STARTFLAG", "errhtml");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                    return false;
                }
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT || response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
                if(chkNetworkStatus() == false)
                {
                    WebClipActivity.stopProgress();
                    Intent in = new Intent("DIALOG_WebClipActivity");
                    in.putExtra("CODE", WebClipActivity.OUTOFRANGE);
                    mContext.sendBroadcast(in);
                    // ネットワークが使用できる状態じゃなければエラーで返す
                    return false;
                }
            }
            LogUtil.i(TAG,"[error]: " + response.getStatusLine() + " [status]: " + response.getStatusLine().getStatusCode());
            // Other non-200 statuses end as a network error (NETERROR); nothing is parsed.
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } catch (SocketTimeoutException se) {
            LogUtil.e(TAG, se.getMessage());
            se.printStackTrace();
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } catch (ConnectTimeoutException ce) {
            LogUtil.e(TAG, ce.getMessage());
            ce.printStackTrace();
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } catch (SocketException see) {
            LogUtil.e(TAG, see.getMessage());
            see.printStackTrace();
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } catch (UnsupportedEncodingException uee) {
            LogUtil.e(TAG, uee.getMessage());
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
            WebClipActivity.stopProgress();
            Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.NETERROR);
            mContext.sendBroadcast(in);
            return false;
        } finally {
            // Shuts the client down on every exit from the try, including the returns inside it.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * ネットワークに接続するかを判別する
     * @return
     *              接続できる・・・true
     *              接続できない・・・false
     */
    public static boolean chkNetworkStatus() {
        // mContext must already have been set by a constructor. A network that is present but
        // disconnected, or no network at all, gives false.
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
