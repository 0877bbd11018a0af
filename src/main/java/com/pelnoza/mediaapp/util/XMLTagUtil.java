/*
 * Holds the plist tag names and key texts that XMLReadUtil compares against while walking the
 * document; the fields are public and not final, so other code can change what readXML matches.
 */
package com.pelnoza.mediaapp.util;

/**
 * IPSWファイル（xml）の内容を取得するために必要な情報
 *
 */
public class XMLTagUtil {
	
	/**
	 * IPSWプロジェクトファイルの構造を表す定数
	 *
	 */
	public static String tag_plist   = "plist";
	public static String tag_array   = "array";
	public static String tag_dict    = "dict";
	public static String tag_key     = "key";
	public static String tag_data    = "data";
	public static String tag_string  = "string";
	public static String val_Icon    = "Icon";
	public static String val_Label   = "Label";
	public static String val_URL     = "URL";
}
