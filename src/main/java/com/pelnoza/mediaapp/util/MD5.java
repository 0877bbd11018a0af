package com.pelnoza.mediaapp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5ハッシュ生成
 */
public class MD5 {

	/**
	 * 文字列のMD5ダイジェストを小文字の16進文字列で返す
	 */
	public static String crypt(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
