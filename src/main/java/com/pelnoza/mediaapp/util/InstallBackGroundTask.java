/*
 * Sends an install request on a background thread by passing the package name, device ID, install
 * token and cookie given to the constructor to StaticMethod.installRequest.
 */
package com.pelnoza.mediaapp.util;

import android.os.AsyncTask;

public class InstallBackGroundTask extends AsyncTask<String, Boolean, Boolean> {

	private String packageName = null;
	private String deviceId = null;
	private String installToken = null;
	private String cookie = null;

	public InstallBackGroundTask(String packageName, String deviceId, String installToken, String cookie) {
		this.packageName = packageName;
		this.deviceId = deviceId;
		this.installToken = installToken;
		this.cookie = cookie;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// The task's result is true whenever installRequest returns normally.
		StaticMethod.installRequest(packageName, deviceId, installToken,cookie);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

	}
}
