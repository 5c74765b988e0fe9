package com.fenbera.safephotopro.wxpay;

import java.security.MessageDigest;

public class Md5Utils {

	/**
	 * MD5，32位小写十六进制
	 */
	public static String md5(byte[] data) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
