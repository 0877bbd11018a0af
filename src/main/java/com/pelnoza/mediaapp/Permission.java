/*
 * Checks a list of requested packages against the device and shows which can be installed, along
 * with each app's permissions. onCreate builds an empty vertical layout, shows a spinner and runs
 * setPermission on a worker thread. That method scrapes each package's store page and sorts the
 * packages into installable and not installable. It then signals the main thread with a
 * "PERMISSION" broadcast, and PermissionBroadcastReceiver adds the views chosen by the two flags
 * and dismisses the spinner. The install button either starts a background install and opens a
 * thank-you page, or warns and closes the screen when nothing is installable.
 */
package com.pelnoza.mediaapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnoza.mediaapp.util.Global;
import com.pelnoza.mediaapp.util.InstPrefs;
import com.pelnoza.mediaapp.util.InstallBackGroundTask;
import com.pelnoza.mediaapp.util.StaticMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permission extends BaseActivity implements View.OnClickListener {
	private String deviceId;
	private String installToken;	
	private String json = null;
    private JSONArray jsons = null;
	/**
	 * Package names read from the "package" key of each object in the downloaded JSON array; empty
	 * when the download or the parse fails.
	 */
	public static ArrayList<String> openPackages;
	private ProgressDialog pd = null;
	public static ArrayList<String> packages;
	private String[] string_packages;
	private String packageName;
	
	/**
	 * Group rows and, at the same index in the matching child list, that app's permission rows;
	 * SimpleExpandableListAdapter relies on this parallel order.
	 */
	private ArrayList<HashMap<String, String>> inst_ok_groupData;
	private ArrayList<HashMap<String, String>> inst_ng_groupData;
	private ArrayList<ArrayList<HashMap<String, String>>> inst_ok_childData;
	private ArrayList<ArrayList<HashMap<String, String>>> inst_ng_childData;
	
	/**
	 * install_ok_packages holds package names, while install_ng_packages holds the scraped app
	 * titles, because only the titles are shown for rejected apps.
	 */
	public static ArrayList<String> install_ok_packages;
	public static ArrayList<String> install_ng_packages;
	public static String impossibleAppNameList;
	/**
	 * appNum is the number of requested packages; new_appNum counts only the installable ones and
	 * is the value saved to preferences.
	 */
	private int appNum;
	private int new_appNum;

	private SimpleExpandableListAdapter possibleAdapter;
	private TextView possibleText;
	private TextView impossibleText;
	private TextView impossibleAppName;
	private ExpandableListView possibleList;
	private Button btn;
	//リスト表示フラグ
	private Boolean dl_possibleFlag;
	private Boolean dl_impossibleFlag;
	
    private LinearLayout layout;
	private int FP;
	private int WC;
	private LinearLayout.LayoutParams listParams;
	private LinearLayout.LayoutParams rowParams;
	public IntentFilter intentFilter;
	public PermissionBroadcastReceiver permissionReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		
		initialize();
		installToken = InstPrefs.getInstallToken();
		deviceId = InstPrefs.getDeviceId();
		registerDownloadBroadcastReceiver();
		pd = new ProgressDialog(this);
		pd.setMessage("通信中...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		new Thread(runnable).start();
	}
	
	/**
	 * Runs setPermission off the main thread, since it makes blocking network requests for every
	 * package.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			setPermission();
		}
	};
	
	@Override
	public void onClick(View v) {
		if(dl_possibleFlag){
			AppListActivity.mFlag.setFinishFlg(true);
			
			// Only the first installable package is passed to InstallBackGroundTask here, while
			// the whole list was saved in preferences as PACKAGES_NAME0, PACKAGES_NAME1, and so
			// on.
			packageName = install_ok_packages.get(0);
	        InstallBackGroundTask installTask = new InstallBackGroundTask(packageName, deviceId, installToken, InstPrefs.getCookie());
	        installTask.execute(new String[]{});
			Toast.makeText(this,"インストールを開始しました",Toast.LENGTH_SHORT).show();
	        //サンクスページへ
			Uri afieldUri = Uri.parse(InstPrefs.getThankyouPageUrl() + "?site=" + InstPrefs.getInputAppNum() + "&suid=" + InstPrefs.getInputStoreNum());
			Intent afieldIntent = new Intent(Intent.ACTION_VIEW, afieldUri);
			startActivity(afieldIntent);
			
			finish();
		}else if(dl_possibleFlag == false){
			showAlertPop();
		}
	}
	
	private void showAlertPop() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setTitle("注意");
		alertDialogBuilder.setMessage("ご使用の端末に非対応のアプリのみ選択されています。別のアプリを選択してください。");

		// Closing the warning also finishes this screen, so the user leaves it to pick other apps.
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void initialize() {
		FP = ViewGroup.LayoutParams.FILL_PARENT;
		WC = ViewGroup.LayoutParams.WRAP_CONTENT;
		// impossibleAppNameList is static, so it is cleared here before setPermission appends to
		// it; otherwise names from an earlier visit would remain.
		impossibleAppNameList = "";
		
		possibleText = new TextView(this);
		possibleText.setText("以下のアプリケーションをインストールします。");
		possibleText.setTextSize(20);
		possibleText.setTextColor(Color.WHITE);
		possibleText.setBackgroundColor(Color.rgb(0, 238, 0));
		impossibleText = new TextView(this);
		impossibleText.setText("以下のアプリケーションはご使用の端末に非対応のためインストールできません。");
		impossibleText.setTextSize(20);
		impossibleText.setTextColor(Color.WHITE);
		impossibleText.setBackgroundColor(Color.rgb(255, 69, 0));
		possibleList = new ExpandableListView(this);
		possibleList.setScrollingCacheEnabled(false);
		impossibleAppName= new TextView(this);
		btn = new Button(this);
		btn.setText("インストール");
		btn.setOnClickListener(this);
		// Both flags stay false until setPermission finds a package of the matching kind; the
		// receiver and onClick read them afterwards.
		dl_possibleFlag = false;
		dl_impossibleFlag =false;
		
		inst_ok_groupData = new ArrayList<HashMap<String, String>>();
		inst_ng_groupData = new ArrayList<HashMap<String, String>>();
		inst_ok_childData = new ArrayList<ArrayList<HashMap<String, String>>>();
		inst_ng_childData = new ArrayList<ArrayList<HashMap<String, String>>>();
	}
	
	private void setPermission(){
		int permissionIndex;
		int permissionNum;
        HttpEntity httpEntity;
        HttpClient httpClient;
        HttpResponse httpResponse = null;
        HttpGet httpRequest;
		String appData;
        String appName;
		Intent intent = getIntent();
		// The PACKAGES extra must be present, because its size is read directly to set appNum.
		packages = intent.getStringArrayListExtra("PACKAGES");
		install_ok_packages = new ArrayList<String>();
		install_ng_packages = new ArrayList<String>();
		appNum = packages.size();
		new_appNum = 0;
		for (int appIndex=0; appIndex<appNum; appIndex++) {
			//Googleplayからアプリの情報を取得
			appData = StaticMethod.getRequest(Global.PERMISSION_URL + "?id=" + packages.get(appIndex));
			// Each page is fetched by package id. The app name is the page title text before the
			// store suffix, and the permission group titles and descriptions are collected by
			// regex in page order.
			appName = StaticMethod.matchString("<title>(.*?)-GooglePlayのAndroidアプリ</title>", appData);
			List<String> titles = new ArrayList<String>();
			Matcher titleMatcher= Pattern.compile("doc-permission-group-title\">(.*?)</span").matcher(appData); 
			while (titleMatcher.find()) {
				titles.add(titleMatcher.group(1));
			}
			List<String> descriptions = new ArrayList<String>();
			Matcher descriptionMatcher = Pattern.compile("doc-permission-description\">(.*?)</div").matcher(appData);
			while (descriptionMatcher.find()) {
				descriptions.add(descriptionMatcher.group(1));
			}
			
			HashMap<String, String> name = new HashMap<String, String>();
			name.put("name", appName);
			
			permissionNum = titles.size();
			ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String, String>>();
			// Titles and descriptions are paired by position: with 3 titles and 2 descriptions the
			// third row gets an empty description, and descriptions beyond the title count are
			// dropped.
			for (permissionIndex=0; permissionIndex<permissionNum; permissionIndex++) {
				HashMap<String, String> permission = new HashMap<String, String>();
				permission.put("title", titles.get(permissionIndex));
				permission.put("description", permissionIndex < descriptions.size() ? descriptions.get(permissionIndex) : "");
				childList.add(permission);
			}
			
			// StaticMethod.installJudgement picks the bucket; one installable package is enough to
			// set dl_possibleFlag, and one rejected package sets dl_impossibleFlag.
			if(StaticMethod.installJudgement(packages.get(appIndex), installToken)){
				inst_ok_groupData.add(name);
				inst_ok_childData.add(childList);
				install_ok_packages.add(packages.get(appIndex));
				dl_possibleFlag = true;
				new_appNum++;
    		}else {
				inst_ng_groupData.add(name);
				inst_ng_childData.add(childList);
				install_ng_packages.add(appName);
				dl_impossibleFlag = true;
			}
			
		}

		// The adapter shows each app name as a group row and its permissions as two-line child
		// rows, mapped from the title and description keys.
		possibleAdapter = new SimpleExpandableListAdapter(
		    getApplicationContext(),
		    inst_ok_groupData, 
		    android.R.layout.simple_expandable_list_item_1,
		    new String[] {"name"},
		    new int[] { android.R.id.text1 },
		    inst_ok_childData,
		    android.R.layout.simple_expandable_list_item_2,
		    new String[] {"title", "description"},
		    new int[] { android.R.id.text1, android.R.id.text2 }
		);
			
		// For rejected titles A and B this builds "・A\n・B\n", which the receiver shows as one
		// block of text.
		for (permissionIndex=0; permissionIndex<install_ng_packages.size(); permissionIndex++) {
			//アプリ名表示
			impossibleAppNameList += "・" + install_ng_packages.get(permissionIndex) + "\n";
		}
		
		// The broadcast goes out before the package JSON below is downloaded, so the screen can
		// appear while openPackages is still being filled.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("PERMISSION");
	    this.sendBroadcast(broadcastIntent); 
		
		//openPackages取得
        httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // Connection and read timeouts are both one second; on failure or a non-200 status, json
        // stays null.
        HttpConnectionParams.setConnectionTimeout(params, 1000);
        HttpConnectionParams.setSoTimeout(params, 1000);
        httpRequest = new HttpGet( "http://cp.example/snavi/af/packages.json");
		try {
			httpResponse = httpClient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if( httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
			httpEntity = httpResponse.getEntity();
			try {
				json = EntityUtils.toString(httpEntity);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// consumeContent releases the response body even when reading it failed.
				try {
					httpEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		httpClient.getConnectionManager().shutdown();
		//openPackagesにJSONパース後のパッケージ名を保持
        openPackages = new ArrayList<String>();
        try {
            // A null body parses as an empty array, leaving openPackages empty; a JSONException
            // partway through keeps the entries added before it.
            jsons = new JSONArray(json != null ? json : "[]");
            for (int i=0; i<jsons.length(); i++) {
                JSONObject json = jsons.getJSONObject(i);
                openPackages.add(json.getString("package"));
            }   
        } catch (JSONException e) {
            e.printStackTrace();
        }
		//InstallBackGroundTaskへ渡す用
		string_packages = install_ok_packages.toArray(new String[0]);
		for(int i=0; i < install_ok_packages.size(); i++){
			// Each installable package is stored under PACKAGES_NAME plus its index, with a commit
			// after every entry.
			InstPrefs.editor.putString("PACKAGES_NAME"+i, string_packages[i]);
			InstPrefs.editor.commit();
		}

		// Both the checked count and the app count are set to the number of installable packages.
		InstPrefs.setCheckedAppNum(new_appNum);
		InstPrefs.setAppNum(new_appNum);		
	}
	
	/**
	 * Registered in onCreate before the worker thread starts, so the PERMISSION broadcast cannot
	 * arrive before the receiver is listening.
	 */
	protected void registerDownloadBroadcastReceiver() {
		permissionReceiver = new PermissionBroadcastReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("PERMISSION");
		registerReceiver(permissionReceiver,intentFilter);
	}
	
	//インストール確認とリスト表示
	class PermissionBroadcastReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list gets weight 1 so it fills the remaining height and keeps the button below
			// it.
			listParams = new LinearLayout.LayoutParams(FP, WC);
			listParams.weight = 1.0f;
			rowParams = new LinearLayout.LayoutParams(FP, WC);
			
			// With both kinds present, the rejected names come first and the installable list
			// follows; if neither flag is set, only the button is added.
			if(dl_impossibleFlag == true && dl_possibleFlag == true){
				layout.addView(impossibleText, rowParams);
				impossibleAppName.setText(Permission.impossibleAppNameList);
				layout.addView(impossibleAppName, new LinearLayout.LayoutParams(FP, WC));
				layout.addView(possibleText, rowParams);
				possibleList.setAdapter(possibleAdapter);
				layout.addView(possibleList, listParams);
			}else if(dl_impossibleFlag == true && dl_possibleFlag == false){
				layout.addView(impossibleText, rowParams);
				impossibleAppName.setText(Permission.impossibleAppNameList);
				layout.addView(impossibleAppName, rowParams);
			}else if(dl_impossibleFlag == false && dl_possibleFlag == true){
				layout.addView(possibleText, rowParams);
				possibleList.setAdapter(possibleAdapter);
				layout.addView(possibleList, listParams);
			}
			
			layout.addView(btn, new LinearLayout.LayoutParams(FP, WC));
			pd.dismiss();

			// The receiver unregisters itself after its single broadcast and clears the field, so
			// onDestroy does not unregister it a second time.
			unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers leaving the screen before the broadcast arrived, when the receiver is still
		// registered.
		if (permissionReceiver != null) {
			unregisterReceiver(permissionReceiver);
		}
	}
	
}
