/*
 * Encrypts a value with AES under a fixed built-in key and returns the ciphertext as Base64
 * without line breaks. The int and boolean overloads turn the value into its text, such as "12" or
 * "true", and go through the string form, so every value type is encoded the same way.
 */
package kr.co.meldator.net.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 서버로 전달하는 파라미터를 AES로 암호화하여 Base64 문자열로 변환
 * 
 */
public class BCNetAESManager {
	private static final byte[] KEY = "MeldatorNet-2013".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Checked cipher errors are rethrown unchecked, so callers don't have to declare or
			// catch them.
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(int value) {
		return encrypt(String.valueOf(value));
	}

	public static String encrypt(boolean value) {
		return encrypt(String.valueOf(value));
	}
}
