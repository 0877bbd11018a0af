/*
 * Keeps install-time settings and user choices in SharedPreferences through static methods, with a
 * setter and a getter per key. The public static pref and editor fields must be assigned from
 * outside before any call, because every method dereferences one of them. Each setter writes one
 * key and commits at once, so the value has been written when the call returns. Each getter falls
 * back to "" for strings, 0 for ints and false for the boolean when the key is absent.
 */
package com.pelnoza.mediaapp.util;

import android.content.SharedPreferences;

/**
 * 設定値管理ユーティリティ
 *
 * <p>
 * 設定値管理ユーティリティ。 インストール時各種情報保存を行う。
 * </p>
 *
 *
 */
public class InstPrefs {

	/***************************************************************************
	 * Field
	 **************************************************************************/
	/** プリファレンスの保存先 */
	public static final String PREF_KEY = "SharedPreferences";

	/** プリファレンス */
	public static SharedPreferences pref;

	/** Editor */
	public static SharedPreferences.Editor editor;

    public static final String DEFAULT_STORE_NUM = "mediasdktest";

	/**
	 * 必要な設定値が全て入力されたかの確認
	 *
	 * @return
	 *         true : 全ての設定値が入力されている
	 *         false : 設定漏れがある
	 */
	public static boolean isSettingAll() {
		// Returns false when either the store number or the app number is empty, and an absent key
		// counts as empty. For example, store "abc" with no app number stored gives false. The
		// clip and article numbers are not checked.
		boolean rtn = true;

		if ((InstPrefs.getInputStoreNum().length() == 0)
				|| (InstPrefs.getInputAppNum().length() == 0)) {
			rtn = false;
		}
		return rtn;
	}
	
    /**
     * 入力アプリ番号
     *
     * @param inputAppNum 入力アプリ番号
     */
    public static void setInputAppNum(String inputAppNum) {
            // commit writes synchronously on the calling thread, and its boolean result is
            // ignored. The key must stay the same as the one getInputAppNum reads.
            editor.putString("INPUT_APP_NUM", inputAppNum);
            editor.commit();
    }

    /**
     * 入力クリップ番号
     *
     * @param inputClipNum 入力クリップ番号
     */
    public static void setInputClipNum(String inputClipNum) {
            editor.putString("INPUT_CLIP_NUM", inputClipNum);
            editor.commit();
    }

    /**
     * 入力記事番号
     *
     * @param inputArticleNum 入力記事番号
     */
    public static void setInputArticleNum(String inputArticleNum) {
            editor.putString("INPUT_ARTICLE_NUM", inputArticleNum);
            editor.commit();
    }

    /**
     * 入力ストア番号
     *
     * @param inputStoreNum 入力ストア番号
     */
    public static void setInputStoreNum(String inputStoreNum) {
            editor.putString("INPUT_STORE_NUM", inputStoreNum);
            editor.commit();
    }

    /**
     * ユーザ設定地域
     *
     * @param ユーザ設定地域
     * @return
     */
    public static void setInputArea(int inputArea) {
            // Stored as an int. Because getInputArea returns 0 when the key is absent, a stored 0
            // and no value at all read back the same.
            editor.putInt("INPUT_AREA", inputArea);
            editor.commit();
    }

    /**
     * ユーザ設定性別
     *
     * @param ユーザ設定性別
     * @return
     */
    public static void setInputSex(int inputSex) {
            editor.putInt("INPUT_SEX", inputSex);
            editor.commit();
    }

    /**
     * ユーザ設定世代
     *
     * @param ユーザ設定世代
     * @return
     */
    public static void setInputGeneration(int inputGeneration) {
            // The key is "INPUT_GEN", and getInputGeneration must keep reading that same key.
            editor.putInt("INPUT_GEN", inputGeneration);
            editor.commit();
    }

    /**
     * IMEI
     *
     * @param imei
     */
    public static void setIMEI(String imei) {
            editor.putString("IMEI", imei);
            editor.commit();
    }

    /**
     * インストールトークン
     *
     * @param インストールトークン
     * @return
     */
    public static void setInstallToken(String installToken) {
            // The install token and device ID are kept as plain strings. An empty string from
            // their getters means nothing has been stored.
            editor.putString("INSTALL_TOKEN", installToken);
            editor.commit();
    }

    /**
     * デバイスID
     *
     * @param デバイスID
     * @return
     */
    public static void setDeviceId(String deviceId) {
            editor.putString("DEVICE_ID", deviceId);
            editor.commit();
    }

    /**
     * 選択されたアプリケーション番号
     *
     * @param アプリケーション番号
     * @return
     */
    public static void setAppNum(int num) {
            editor.putInt("APP_NUM", num);
            editor.commit();
    }

    /**
     * Yahooログイン後フラグ
     *
     * @param Yahooログイン後フラグ
     * @return
     */
    public static void setIsYahoo(boolean y) {
            editor.putBoolean("IS_YAHOO", y);
            editor.commit();
    }

    /**
     * CheckBoxボタンからのAppNumber
     *
     * @param num AppNumber
     */
    public static void setCheckedAppNum(int num) {
            editor.putInt("CHECKED_APP_NUM", num);
            editor.commit();
    }

    /*
     * Login認証後のEntityタグ保存
     * */
    public static void setLoginEntity(String entity) {
            editor.putString("LOGIN_ENTITY", entity);
            editor.commit();
    }

    /*
     * Login認証後のCookie保存
     * */
    public static void setCookie(String cookie) {
            // The cookie string is stored as given under "COOKIE_STRING", and getCookie returns it
            // unchanged.
            editor.putString("COOKIE_STRING", cookie);
            editor.commit();
    }

    /*
     * 感謝ページURL保存
     * */
    public static void setThankyouPageUrl(String url) {
            editor.putString("THANKYOU_PAGE", url);
            editor.commit();
    }


	/**
	 * 入力アプリ番号
	 *
	 * @return 入力アプリ番号
	 */
	public static String getInputAppNum() {
		// The "" default is returned only when the key is absent. If a value of another type was
		// stored under this key, SharedPreferences throws ClassCastException.
		return pref.getString("INPUT_APP_NUM", "");
	}

    /**
     * 入力クリップ番号
     *
     * @return 入力クリップ番号
     */
    public static String getInputClipNum() {
        return pref.getString("INPUT_CLIP_NUM", "");
    }

    /**
     * 入力記事番号
     *
     * @return 入力記事番号
     */
    public static String getInputArticleNum() {
        return pref.getString("INPUT_ARTICLE_NUM", "");
    }

    /**
     * 入力ストア番号
     *
     * @return 入力ストア番号
     */
    public static String getInputStoreNum() {
        return pref.getString("INPUT_STORE_NUM", "");
    }

    /**
     * アプリユーザ設定地域
     *
     * @return アプリユーザ設定地域
     */
    public static int getInputArea() {
        return pref.getInt("INPUT_AREA", 0);
    }

    /**
     * アプリユーザ設定性別
     *
     * @return アプリユーザ設定性別
     */
    public static int getInputSex() {
        return pref.getInt("INPUT_SEX", 0);
    }

    /**
     * アプリユーザ設定世代
     *
     * @return アプリユーザ設定世代
     */
    public static int getInputGeneration() {
        return pref.getInt("INPUT_GEN", 0);
    }

    /**
     * IMEI
     *
     * @return IMEI
     */
    public static String getIMEI() {
        return pref.getString("IMEI", "");
    }

    /**
     * インストールトークン
     *
     * @return インストールトークン
     */
    public static String getInstallToken() {
        return pref.getString("INSTALL_TOKEN", "");
    }

    /**
     * デバイスID
     *
     * @return デバイスID
     */
    public static String getDeviceId() {
        return pref.getString("DEVICE_ID", "");
    }

    /**
     * 選ばれたアプリケーションのアプリID
     *
     * @return アプリID
     */
    public static int getAppNum() {
        // 0 is returned when no app number has been stored, so callers cannot tell that apart from
        // a stored number 0.
        return pref.getInt("APP_NUM", 0);
    }

    /**
     * Yahooログインフラグ
     *
     * @return Yahooログインフラグ
     */
    public static boolean getIsYahoo() {
        return pref.getBoolean("IS_YAHOO", false);
    }

    /**
     * CheckBoxボタンからのAppNumber
     *
     * @return AppNumber
     */
    public static int getCheckedAppNum() {
        // Kept under its own key, separate from the APP_NUM value written by setAppNum.
        return pref.getInt("CHECKED_APP_NUM", 0);
    }

    public static String getLoginEntity() {
        return pref.getString("LOGIN_ENTITY","");
    }

    /**
     * Returns "" when no cookie has been saved.
     */
    public static String getCookie() {
        return pref.getString("COOKIE_STRING", "");
    }

    public static String getThankyouPageUrl() {
        return pref.getString("THANKYOU_PAGE", "");
    }
}
