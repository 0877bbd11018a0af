package com.pelnoza.mediaapp;

import android.app.Application;

import com.pelnoza.mediaapp.util.InstPrefs;

/**
 * プロセス起動時にInstPrefsのプリファレンスを用意する
 */
public class MediaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		InstPrefs.pref = getSharedPreferences(InstPrefs.PREF_KEY, MODE_PRIVATE);
		InstPrefs.editor = InstPrefs.pref.edit();
	}
}
