/*
 * Returns the MD5 digest of the UTF-8 bytes of text as 32 lowercase hex characters, two per byte.
 */
package org.vv.business;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 
 * @Title: MD5Utils.java 
 * @Description: MD5 摘要，十六进制小写，用作海报图片的文件名
 */
public class MD5Utils {

	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps negative bytes into 0..255, so the byte -1 prints as ff rather
				// than as a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
