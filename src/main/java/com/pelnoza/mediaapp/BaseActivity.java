package com.pelnoza.mediaapp;

import android.app.Activity;

/**
 * 画面の基底クラス
 */
public class BaseActivity extends Activity {
}
