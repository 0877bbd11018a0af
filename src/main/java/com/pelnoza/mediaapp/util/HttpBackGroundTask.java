/*
 * Runs in the background to fetch an XML list of web clips. For each entry it decodes the icon
 * bytes, stores them as a PNG in the app's files directory, and broadcasts a launcher request to
 * install a home-screen shortcut that opens the entry's URL. The request and its buffered response
 * come from HttpClientManagerForBT, whose static getXMLStream is read only after httpGetRequest
 * has returned true. Each failure sends a "DIALOG_WebClipActivity" broadcast with an error code
 * and sets the static nFlag to -1. onPostExecute runs on the UI thread, closes the progress
 * dialog, sends the DELETESELF code only if nFlag stayed 0, and then resets the flag.
 */
package com.pelnoza.mediaapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.pelnoza.mediaapp.WebClipActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.w3c.dom.DOMException;

public class HttpBackGroundTask extends AsyncTask<String, Void, Void> {

	/***************************************************************************
	 * Field
	 **************************************************************************/

	/** for LogUtil */
	private static final String TAG = "HttpBackGroundTask";

	/** ProgressDialog */
	protected ProgressDialog mProgress = null;

	/** Activity */
	protected Activity mActivity = null;

	/** Context */
	protected Context mContext = null;

	/** URL */
	protected String mUrl = null;

	/** 復号時間表示TextView */
	protected TextView decryptTimeView = null;

	/**
	 * Because it is static, every instance shares it: 0 means no step of the current run has
	 * failed and -1 means one has. doInBackground writes it on the worker thread, and
	 * onPostExecute reads and resets it afterwards.
	 */
	private static int nFlag = 0;

	public HttpBackGroundTask(Activity act, Context con, String url) {

		mActivity = act;
		mContext = con;
		mUrl = url;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... filename) {

		// The request blocks this background thread. Whenever it returns false,
		// HttpClientManagerForBT has already reported the failure itself, either by a broadcast or
		// by opening WebClipActivity.
		HttpClientManagerForBT hcm = new HttpClientManagerForBT(mContext, mUrl);
		boolean ret = hcm.httpGetRequest();

		if (ret) {
			// xmlparse
			XMLReadUtil util = new XMLReadUtil();
			try {
				// An exception from readXML, or from loop code outside the inner try, lands in one
				// of the catches below and abandons the remaining entries. An IOException inside
				// the inner try skips only one icon.
				ArrayList<XMLConfigData> xmlConfigList = util.readXML(HttpClientManagerForBT.getXMLStream());
				for (int i = 0 ; i < xmlConfigList.size(); i++){
					XMLConfigData confData = xmlConfigList.get(i);
					LogUtil.d(TAG, "IconName = " + confData.getIconName());
					byte[] iconData_byte = confData.getIconData();

					Bitmap bmp = null;
			        // An IOException here, including a rejected icon name or data that is not an image,
			        // skips only this icon's shortcut; the loop goes on to the next entry.
			        try {
			              // decodeByteArray returns null for bytes that are not an image.
			              bmp = BitmapFactory.decodeByteArray(iconData_byte, 0, iconData_byte.length);
			              if (bmp == null) {
			                  throw new IOException("icon data is not an image: " + confData.getIconName());
			              }
			              // The name becomes "<name>.png" under getFilesDir(). resolveIconFile
			              // throws IOException for a name whose canonical path leaves that
			              // directory, and the catch below turns that into UNKNOWNERROR.
			              File iconFile = resolveIconFile(confData.getIconName());
			              FileOutputStream out = new FileOutputStream(iconFile);
			              try {
			                  // The PNG encoder ignores the quality value 100, since PNG is
			                  // lossless. The finally block closes the stream even when compress
			                  // or flush throws.
			                  bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			                  out.flush();
			              } finally {
			                  out.close();
			              }
		                  // Waits 300 ms before building the shortcut. If interrupted, it reports
		                  // UNKNOWNERROR and marks the run failed, but it still goes on to send
		                  // this entry's shortcut.
		                  try {
		                	  Thread.sleep(300);
		                  } catch (InterruptedException e) {
		                	  e.printStackTrace();
		                      Intent in = new Intent("DIALOG_WebClipActivity");
				              in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
				              mContext.sendBroadcast(in);
				              nFlag = -1;
		                  }

			              Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
			              shortcutIntent.setData(Uri.parse(confData.getIconUrl()));
			              Intent intent1 = new Intent();
			              intent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			              intent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, confData.getIconName());    //set app name
			              // The shortcut icon is decoded again from the file just written rather
			              // than reusing bmp. If the file is absent, no install broadcast is sent
			              // for this entry.
			              if (iconFile.exists()) {
			                  LogUtil.d(TAG, "internal icon data found");
			                  Bitmap theBitmap = BitmapFactory.decodeFile(iconFile.getPath());
			                  intent1.putExtra(Intent.EXTRA_SHORTCUT_ICON, theBitmap);
				              intent1.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				              mContext.sendBroadcast(intent1);
			              }
		            } catch (IOException e) {
		                  e.printStackTrace();
		                  Intent in = new Intent("DIALOG_WebClipActivity");
			              in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
			              mContext.sendBroadcast(in);
			              nFlag = -1;
		            }

					// Logs the icon bytes in hex without zero padding, so the bytes 0x0A and 0xFF
					// appear as "aff". This runs even when the icon step above failed.
					StringBuilder sb = new StringBuilder();
		            for (int n = 0; n < iconData_byte.length; n++) {
		                  String str = Integer.toHexString(iconData_byte[n] & 0xFF);
		                  sb.append(str);
		            }
		            LogUtil.d(TAG, "IconData = " + sb.toString());
					LogUtil.d(TAG, "IconUrl = " + confData.getIconUrl());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			} catch (DOMException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				Intent in = new Intent("DIALOG_WebClipActivity");
	            in.putExtra("CODE", WebClipActivity.UNKNOWNERROR);
	            mContext.sendBroadcast(in);
	            nFlag = -1;
			}
		} else {
			// Failure here produces no UNKNOWNERROR broadcast; only the DELETESELF success dialog is
			// suppressed.
			nFlag = -1;
			LogUtil.d(TAG," http return html");
		}

		return null;
	}

	/**
	 * Both the files directory and the candidate are canonicalized, so "..", "." and symbolic
	 * links are resolved before the comparison. For example, "clip" gives <files>/clip.png and
	 * passes, while "../x" gives a path beside the files directory and fails the prefix test. The
	 * trailing separator stops a sibling directory whose name merely begins with the same text
	 * from passing.
	 */
	private File resolveIconFile(String iconName) throws IOException {
		File base = mContext.getFilesDir().getCanonicalFile();
		File file = new File(base, iconName + ".png").getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("invalid icon name: " + iconName);
		}
		return file;
	}

	@Override
	protected void onPostExecute(Void result) {
		LogUtil.d(TAG, "onPostExecute enter");
		// Runs on the UI thread once doInBackground has returned, so the dialog is closed whatever
		// the outcome.
		WebClipActivity.stopProgress();
		
		// DELETESELF is broadcast only when no step has set nFlag to -1.
		if ( nFlag == 0 ){
			Intent in = new Intent("DIALOG_WebClipActivity");
            in.putExtra("CODE", WebClipActivity.DELETESELF);
            mContext.sendBroadcast(in);
		}
		// Reset so that the next task, which shares this static flag, starts with no recorded
		// failure.
		nFlag = 0;

		super.onPostExecute(result);
		LogUtil.d(TAG, "onPostExecute end");
	}

}
