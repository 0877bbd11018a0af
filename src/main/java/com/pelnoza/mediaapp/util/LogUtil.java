package com.pelnoza.mediaapp.util;

import android.util.Log;

/**
 * ログ出力ユーティリティ
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		// 例外のメッセージはnullのことがある
		Log.e(tag, String.valueOf(msg));
	}
}
