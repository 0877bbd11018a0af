package com.pelnoza.mediaapp.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlayとの通信など共通処理
 */
public class StaticMethod {

	private static final String TAG = "StaticMethod";

	/**
	 * URLをGETしてbodyをUTF-8の文字列で返す
	 *
	 * @return 取得できなかった場合は""
	 */
	public static String getRequest(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			LogUtil.e(TAG, e.getMessage());
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 最初にマッチした箇所の1番目のグループを返す
	 *
	 * @return マッチしない場合はnull
	 */
	public static String matchString(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * この端末にアプリをインストールできるかをストアに問い合わせる
	 *
	 * @return インストールできる場合のみtrue
	 */
	public static boolean installJudgement(String packageName, String installToken) {
		String url = Global.INSTALL_JUDGMENT + "?id=" + packageName + "&device=" + InstPrefs.getDeviceId()
				+ "&token=" + installToken + "&xhr=" + Global.XHR;
		try {
			return new JSONObject(getRequest(url)).optBoolean("compatible", false);
		} catch (JSONException e) {
			LogUtil.e(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * 端末へのアプリのインストールをストアに依頼する
	 */
	public static void installRequest(String packageName, String deviceId, String installToken, String cookie) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Global.INSTALL_URL);
		httpPost.setHeader("Cookie", cookie);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", packageName));
		params.add(new BasicNameValuePair("device", deviceId));
		params.add(new BasicNameValuePair("token", installToken));
		params.add(new BasicNameValuePair("xhr", Global.XHR));
		params.add(new BasicNameValuePair("offerType", Global.OFFER_TYPE));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			LogUtil.i(TAG, "installRequest " + packageName + " : " + response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			LogUtil.e(TAG, e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
