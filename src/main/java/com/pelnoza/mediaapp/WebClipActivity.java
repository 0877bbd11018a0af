/*
 * Shows a WebView that, on creation, clears its cache, form data, history and all cookies, then
 * loads a request URL built from three values read from InstPrefs. Page script can call
 * setRequestURL through the bridge named "androidJSKicker", which shows a non-cancelable progress
 * dialog and starts an HttpBackGroundTask. A broadcast with action "DIALOG_" + TAG either opens an
 * error dialog or records completion in the default shared preferences and closes the screen. Most
 * state is static (current activity, WebView, both progress dialogs, last cookie string, back-key
 * flag), so the static helpers act on whichever instance last set mActivity.
 */
package com.pelnoza.mediaapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelnoza.mediaapp.util.HttpBackGroundTask;
import com.pelnoza.mediaapp.util.InstPrefs;
import com.pelnoza.mediaapp.util.LogUtil;

/*----------------------------------------------------------------------------------------------------------*/
/**
 * WebClipから遷移するActivity
 */
/*----------------------------------------------------------------------------------------------------------*/
public class WebClipActivity extends Activity {
	
	/**
	 * Besides logging, TAG forms the broadcast action "DIALOG_" + TAG, so renaming it changes
	 * which broadcasts the receiver registers for and accepts.
	 */
	private static final String TAG = "WebClipActivity";

	//プログレスバー
	protected static ProgressDialog mProgress = null;
	/**
	 * mProgress above is the non-cancelable dialog tied to setRequestURL and nBKFlag; mCProgress
	 * is the cancelable one shown from onPageStarted until onPageFinished or onReceivedError. Both
	 * are static, so they outlive the instance that created them until a stop method or onDestroy
	 * dismisses them.
	 */
	protected static ProgressDialog mCProgress = null;

	/**
	 * Used only to log whether a cookie for this host survives the clearing in initialize.
	 */
	private final String DS_URL = "http://clip-demo.example";

	/**
	 * Holds the cookie string of the most recently finished page, read through getCookie();
	 * CookieManager.getCookie returns null when no cookie matches, so this can become null.
	 */
	private static String COOKIE = "";

	//その他
	private static int nBKFlag = 0;
	/**
	 * Set to "input" in onCreate only when a network is connected, and replaced by the STARTFLAG
	 * extra in onNewIntent; when it equals "errhtml", openUrl treats its argument as HTML markup
	 * instead of a URL.
	 */
	private static String mStartFlag;
	/**
	 * Captured from the WebView's default settings in initialize and returned by getUserAgent, so
	 * it is null until the first onCreate has run.
	 */
	private static String mUserAgent;

	/**
	 * Replaced by a new WebView on every onCreate; all loading, back navigation and settings go
	 * through this shared reference.
	 */
	private static WebView webview;
	/**
	 * Assigned in onCreate and onResume and cleared in onDestroy; the static finish helpers and
	 * both progress methods do nothing to it or show nothing while it is null.
	 */
	private static Activity mActivity = null;

	//エラーダイアログ
	public static final int OUTOFRANGE = 1;
	public static final int TIMEOUT = 2;
	/**
	 * DELETESELF has no dialog case: the receiver treats it, and a broadcast without a CODE extra,
	 * as the signal to record completion and finish.
	 */
	public static final int DELETESELF = 3;
	public static final int NETERROR = 4;
	public static final int UNKNOWNERROR = 5;

	//WeClip-------------------------------------------------------------
	private static final String URL = "http://ads.example/ad/p/r?";

	/**
	 * Assigned only inside the dialog receiver, just before the completion flags are written.
	 */
	private SharedPreferences sp = null;

	/**
	 * Used with a layout weight of 1 so the WebView fills the whole root LinearLayout.
	 */
	private final int MP = LinearLayout.LayoutParams.MATCH_PARENT;

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activityが最初に作成された際にコールされる。
	 *
	 * @param savedInstanceState
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		// Without a connection the OUTOFRANGE dialog is shown but the layout is still built and
		// the URL is still requested.
		if(chkNetworkStatus()) {
			mStartFlag = "input";
		} else {
			showDialog(OUTOFRANGE);
		}

		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//作成
		LinearLayout root = new LinearLayout(this);
		setContentView(root);
		webview = new WebView(this);
		root.addView(webview, new LinearLayout.LayoutParams(MP, MP,1));

		// initialize needs the WebView created just above, since it reads its settings and loads
		// the first URL into it.
		initialize();
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * 初期化処理を行う
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	private void initialize() {
		webview.setVerticalScrollbarOverlay(true);
		webview.clearCache(true);
		webview.clearFormData();
		webview.clearHistory();

		final WebSettings webSettings = webview.getSettings();
		mUserAgent = webSettings.getUserAgentString();

		// Cookie sync is started around the removal calls and stopped afterwards, so the cleared
		// state is the starting point for the first page.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		// COOKIEをリフレッシュ
		CookieManager cMgr = CookieManager.getInstance();
		cMgr.removeAllCookie();
		cMgr.removeExpiredCookie();
		cMgr.removeSessionCookie();
		LogUtil.d(TAG, "COOKIE present = " + (cMgr.getCookie(DS_URL) != null));
		CookieSyncManager.getInstance().stopSync();

		if(showDialogIntentRecever != null) {
			// Registration here is paired with unregisterReceiver in onDestroy; both use the same
			// receiver instance.
			registerReceiver(showDialogIntentRecever, new IntentFilter("DIALOG_"+TAG));
		}

		// Values are appended without URL encoding; for example, clip 12, article 34 and store 56
		// give the base URL followed by "_site=12&_article=34&suid=56".
		String url = URL;
		url += "_site=" + InstPrefs.getInputClipNum();
		url += "&_article=" + InstPrefs.getInputArticleNum();
		url += "&suid=" + InstPrefs.getInputStoreNum();
		openUrl(url);
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * ネットワーク接続状態を判定する
	 * 接続している場合はtrue接続していない場合はfalseを返す
	 *
	 * @return flag
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	private boolean chkNetworkStatus() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// disconnected, as does a network that exists but is not connected.
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if(info == null){
			return false;
		} else {
			if(info.isConnected()){
				return true;
			} else {
				return false;
			}
		}

	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * finishActivity
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static void finishActivity() {
		// Finishes whichever instance last set mActivity; after onDestroy has cleared it this is a
		// no-op.
		if(mActivity != null) {
			mActivity.finish();
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * ダイアログIntent受け取り
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	final BroadcastReceiver showDialogIntentRecever = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(("DIALOG_"+TAG).equals(intent.getAction())) {
				// A missing CODE extra defaults to DELETESELF; any other code is passed to
				// showDialog, and a code with no case in onCreateDialog yields a dialog with no
				// message or button.
				int code = intent.getIntExtra("CODE", DELETESELF);
				if(code != DELETESELF) {
					showDialog(code);
					return;
				}
				// Two separate commits record that a clip was completed and that it was created
				// just now, before this instance finishes.
				sp = PreferenceManager.getDefaultSharedPreferences(context);
				sp.edit().putBoolean("clip_completed", true).commit();
				sp.edit().putBoolean("clip_created_just_now", true).commit();
				WebClipActivity.this.finish();
			}
		}

	};

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * UserAgent取得
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static String getUserAgent() {
		// Returns null if no instance has run initialize yet.
		return mUserAgent;
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * dialog
	 * @param id
	 * @return
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		LogUtil.d(TAG, "onCreateDialog start");

		// showDialog(int) routes here, and Android creates a dialog once per id and reuses it on
		// later calls with the same id.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch (id) {
		case OUTOFRANGE :
			//ネットワークに接続できない
			dialog.setMessage("ネットワークに接続できません。\n電波状況の良い場所で再度お試しください。");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			break;

		case TIMEOUT :
			//接続がタイムアウト
			dialog.setMessage("接続がタイムアウトしました。\n電波状況の良い場所で再度お試しください。");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			break;

		case NETERROR :
			//ネットワークエラー
			dialog.setMessage("ネットワークエラーが発生しました。\n電波状況の良い場所で再度お試しください。");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;

		case UNKNOWNERROR :
			//不明エラー
			dialog.setMessage("エラーが発生しました。\nアプリを終了します。");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only UNKNOWNERROR closes the screen after OK; the other cases just dismiss
					// the dialog and leave the page in place.
					dialog.dismiss();
					finishActivity();
				}
			});
			break;

		// An unknown id still produces an AlertDialog, but with no message and no button.
		default :
			break;
		}
		return dialog.create();
	}


	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * createProgress
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void createProgress() {
		// -1 makes onKeyDown report the back key as unhandled until stopProgress resets the flag
		// to 0, so the WebView cannot navigate back during a background request.
		nBKFlag = -1;

		// An existing dialog is kept only while it is showing; a null or hidden one is replaced by
		// a new spinner dialog, so repeated calls do not stack visible dialogs.
		if(mProgress != null) {
			if(!mProgress.isShowing()) {
				mProgress = new ProgressDialog(this);
				mProgress.setMessage("通信中 ...");
				mProgress.setIndeterminate(false);
				mProgress.setCancelable(false);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if(mActivity != null) {
					mProgress.show();
				}
			}
		} else {
			mProgress = new ProgressDialog(this);
			mProgress.setMessage("通信中 ...");
			mProgress.setIndeterminate(false);
			mProgress.setCancelable(false);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if(mActivity != null) {
				mProgress.show();
			}
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * stopProgress
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static void stopProgress(){
		// The flag is reset even when no dialog is showing; the reference is cleared only when the
		// dialog was actually visible.
		nBKFlag = 0;

		if(mProgress != null) {
			if(mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * createCancelableProgress
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void createCancelableProgress(){
		// Same reuse rule as createProgress but cancelable, and nBKFlag is left alone, so back
		// navigation still works during page loads.
		if(mCProgress != null) {
			if(!mCProgress.isShowing()) {
				mCProgress = new ProgressDialog(this);
				mCProgress.setMessage("通信中 ...");
				mCProgress.setIndeterminate(false);
				mCProgress.setCancelable(true);
				mCProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if(mActivity != null) {
					mCProgress.show();
				}
			}
		} else {
			mCProgress = new ProgressDialog(this);
			mCProgress.setMessage("通信中 ...");
			mCProgress.setIndeterminate(false);
			mCProgress.setCancelable(true);
			mCProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if(mActivity != null) {
				mCProgress.show();
			}
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * stopCancelableProgress
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static void stopCancelableProgress(){
		// Dismisses and forgets the page-load dialog only when it is visible; a hidden one stays
		// referenced until createCancelableProgress replaces it.
		if(mCProgress != null) {
			if(mCProgress.isShowing()) {
				mCProgress.dismiss();
				mCProgress = null;
			}
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * finishWebActivity
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static void finishWebActivity() {
		// Behaves the same as finishActivity: finishes the last registered instance or does
		// nothing when none is set.
		if(mActivity != null) {
			mActivity.finish();
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * セットURL
	 * @param url
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	@JavascriptInterface
	public void setRequestURL(String url) {
		LogUtil.d(TAG, "setRequestURL url = " + url);
		// Called from page script through the "androidJSKicker" bridge; it shows the blocking
		// progress and sets nBKFlag before handing the URL to HttpBackGroundTask.
		createProgress();

		// The task receives this activity, the application context and the URL exactly as passed
		// from script.
		HttpBackGroundTask tsk = new HttpBackGroundTask(this, this.getApplicationContext(), url);
		LogUtil.d(TAG, "setRequestURL tsk execute");
		tsk.execute();	// 非同期処理開始	// バッググラウンド処理

		LogUtil.d(TAG, "setRequestURL end");
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * onNewIntent(アクティビティが表示された後のIntent受信)
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.d(TAG, "onNewIntent Start");
		// Both extras are read from the new intent; a missing LINKURL passes null to openUrl, and
		// the new STARTFLAG decides how openUrl interprets that value.
		mStartFlag = intent.getStringExtra("STARTFLAG");
		openUrl(intent.getStringExtra("LINKURL"));

		LogUtil.d(TAG, "onNewIntent End");
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * 指定URL表示
	 *
	 * @param url URL文字列
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	@SuppressLint("SetJavaScriptEnabled")
	public void openUrl(String url) {
		LogUtil.d(TAG, "openUrl Start");

		WebSettings webSet=webview.getSettings();
		// Each call re-enables JavaScript, re-adds the bridge and installs a fresh WebViewClient,
		// so these settings apply to every later load as well.
		webSet.setJavaScriptEnabled(true);
		webSet.setBuiltInZoomControls(true);
		webview.requestFocus(View.FOCUS_DOWN);
		webview.addJavascriptInterface(this, "androidJSKicker");

		webview.setWebViewClient(new WebViewClient() {
			private String loginCookie;
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LogUtil.d(TAG, "onPageStarted url = " + url);
				createCancelableProgress();
			}
			public void onLoadResource (WebView view, String url){
				super.onLoadResource(view,url);
				LogUtil.d(TAG, "onLoadResource url = " + url);
				CookieManager cookieManager = CookieManager.getInstance();
				// loginCookie is only logged here; the stored COOKIE value is updated in
				// onPageFinished.
				loginCookie = cookieManager.getCookie(url);
				LogUtil.d(TAG,"onLoadResource loginCookie present = " + (loginCookie != null));
			}

			public void onPageFinished(WebView view, String url) {
				LogUtil.d(TAG, "onPageFinished url = " + url);
				CookieManager cookieManager = CookieManager.getInstance();
				// COOKIE is overwritten after every finished page, including pages reached by link
				// clicks, so it reflects the last URL loaded.
				COOKIE = cookieManager.getCookie(url);
				LogUtil.d(TAG,"onPageFinished loginCookie present = " + (cookieManager.getCookie(url) != null));
				stopCancelableProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.d(TAG, "shouldOverrideUrlLoading url = " + url);
				// tel: and mailto: links go to an external app, and a missing handler is only
				// logged; every other URL is loaded in this same view.
				if (url.startsWith("tel:")||url.startsWith("mailto:")) {
					Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				} else {
					view.loadUrl(url);
				}
				// Returning true for every URL means the WebView never does its own default
				// handling.
				return true;
			}


			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				LogUtil.d(TAG, "openUrl onReceivedError start errorCode = " + Integer.toString(errorCode));
				// Load errors only remove the page-load spinner; no error dialog is shown.
				stopCancelableProgress();
			}
		});

		LogUtil.d(TAG, "openUrl loadUrl = " + url);

		// With "errhtml" the argument is rendered as UTF-8 HTML content with no base URL; any
		// other flag, including null, loads it as a URL.
		if("errhtml".equals(mStartFlag)) {
			webview.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
		} else {
			webview.loadUrl(url);
		}
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * getCookie
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	public static String getCookie() {
		// Returns the value saved by the last onPageFinished, which may be null or an empty string
		// before any page has finished.
		return COOKIE;
	}

	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が破棄される際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onDestroy() {
		super.onDestroy();

		LogUtil.d(TAG, "onDestroy enter");
		// Both dialogs are dismissed and mActivity cleared, so static helpers called after
		// destruction no longer reach this instance.
		stopProgress();
		stopCancelableProgress();
		mActivity = null;
		if(showDialogIntentRecever != null) {
			unregisterReceiver(showDialogIntentRecever);
		}
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が休止状態に入る際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onPause() {
		super.onPause();

		LogUtil.d(TAG, "onPause enter");
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が休止状態から復帰する際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onRestart() {
		super.onRestart();
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が開始される際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onResume() {
		super.onResume();
		// Reassigned on resume, so when several instances exist the static helpers target the most
		// recently resumed one.
		mActivity = this;
		LogUtil.d(TAG, "onResume start");
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が開始される際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onStart() {
		super.onStart();
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * Activity が停止される際の処理設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	protected void onStop() {
		super.onStop();

		LogUtil.d(TAG, "onStop enter");
	}
	/*----------------------------------------------------------------------------------------------------------*/
	/**
	 * キーイベント設定
	 */
	/*----------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With no blocking request, back first walks the WebView history and finishes the
			// activity only when there is nothing to go back to.
			if(nBKFlag == 0) {
				if(webview.canGoBack()) {
					webview.goBack();
				} else {
					finish();
				}
				return true;
			} else {
				// While a background request runs, the back key is reported as unhandled and
				// neither the WebView nor the activity reacts to it here.
				return false;
			}
		}
		// Keys other than back get the default Activity handling.
		return super.onKeyDown(keyCode, event);
	}
}
