package com.pelnoza.mediaapp.util;

/**
 * IPSW設定ファイルから取得したアイコン1件分の情報
 */
public class XMLConfigData {

	private String iconName;
	private byte[] iconData;
	private String iconUrl;

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public byte[] getIconData() {
		return iconData;
	}

	public void setIconData(byte[] iconData) {
		this.iconData = iconData;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
