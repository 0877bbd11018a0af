package com.pelnoza.mediaapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnoza.mediaapp.util.AdvertisingInfoBackGroundTask;
import com.pelnoza.mediaapp.util.AdvertisingInfoBackGroundTask.ArticleRow;
import com.pelnoza.mediaapp.util.ClickInfoBackGroundTask;
import com.pelnoza.mediaapp.util.InstPrefs;

import java.util.ArrayList;

/**
 * 広告アプリ一覧(ランチャー画面)
 */
public class AppListActivity extends BaseActivity implements View.OnClickListener {
	//広告サーバのドメイン
	public static final String[] DOMAIN_LIST = { "ads.example" };

	//インストール開始後に一覧を閉じるフラグ
	public static final FinishFlag mFlag = new FinishFlag();

	private static ArrayList<ArticleRow> mArticleList = new ArrayList<ArticleRow>();

	private LinearLayout listLayout;
	private TextView messageText;
	private BroadcastReceiver listReceiver;

	public static class FinishFlag {
		private boolean finishFlg = false;

		public void setFinishFlg(boolean flg) {
			finishFlg = flg;
		}

		public boolean getFinishFlg() {
			return finishFlg;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		messageText = new TextView(this);
		messageText.setText("通信中...");
		layout.addView(messageText);
		ScrollView scroll = new ScrollView(this);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(listLayout);
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		listParams.weight = 1.0f;
		layout.addView(scroll, listParams);
		Button btn = new Button(this);
		btn.setText("選択したアプリをインストール");
		btn.setOnClickListener(this);
		layout.addView(btn);

		listReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("HTTPresult", false)) {
					messageText.setText("インストールするアプリを選択してください。");
					showList();
				} else {
					messageText.setText("アプリ一覧を取得できませんでした。");
				}
			}
		};
		registerReceiver(listReceiver, new IntentFilter("COMPLETE_ListData"));

		String url = "http://" + DOMAIN_LIST[0] + "/ad/p/list?";
		url += "_site=" + InstPrefs.getInputAppNum();
		url += "&suid=" + InstPrefs.getInputStoreNum();
		new AdvertisingInfoBackGroundTask(this, url).execute();
	}

	/**
	 * 広告一覧の受け取り
	 */
	public static void ArticleList(ArrayList<ArticleRow> list) {
		mArticleList = list;
	}

	private void showList() {
		listLayout.removeAllViews();
		for (final ArticleRow row : mArticleList) {
			LinearLayout rowLayout = new LinearLayout(this);
			if (row.isIcon) {
				ImageView icon = new ImageView(this);
				icon.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + row.sPackage + ".png"));
				rowLayout.addView(icon);
			}
			CheckBox check = new CheckBox(this);
			check.setText(row.sTitle);
			check.setChecked(row.blChecked);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					row.blChecked = isChecked;
				}
			});
			rowLayout.addView(check);
			listLayout.addView(rowLayout);
		}
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> packages = new ArrayList<String>();
		for (ArticleRow row : mArticleList) {
			if (row.blChecked) {
				new ClickInfoBackGroundTask(this, row.sUrl).execute(row.sPackage, row.sApp_id);
				packages.add(row.sPackage);
			}
		}
		Intent intent = new Intent(this, Permission.class);
		intent.putStringArrayListExtra("PACKAGES", packages);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFlag.getFinishFlg()) {
			mFlag.setFinishFlg(false);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(listReceiver);
	}
}
