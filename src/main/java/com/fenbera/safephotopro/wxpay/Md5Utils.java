package com.fenbera.safephotopro.wxpay;

import com.fenbera.safephotopro.jutil.DigestUtil;

public class Md5Utils {

	/**
	 * MD5，32位小写十六进制
	 */
	public static String md5(byte[] data) {
		return DigestUtil.digest(data);
	}
}
