/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, exchanging ciphertext as
 * Base64 text. All state is static: setKey must run before either operation, and each call also
 * stores its result in a shared field that the getters return afterwards.
 */
package com.zalrebex.wizzy.text;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private static byte[] keyBytes;
	private static SecretKeySpec key;
	/**
	 * Hold the last result of decrypt and encrypt, or null after a failed call; they are shared by
	 * all callers.
	 */
	private static String decrypted;
	private static String encrypted;

	public static String getDecrypted() {
		return decrypted;
	}

	/**
	 * The key's UTF-8 bytes are used as they are when 16, 24 or 32 long; any other length is cut
	 * or zero-padded to 16, so a 10-byte key gets six zero bytes appended and a 20-byte key keeps
	 * its first 16.
	 */
	public static void setKey(String myKey) {
		try {
			keyBytes = myKey.getBytes("UTF-8");
			if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
				keyBytes = Arrays.copyOf(keyBytes, 16); // AES takes keys of 16, 24 or 32 bytes only
			}
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}

	}

	public static String getEncrypted() {
		return encrypted;
	}

	public static void setDecrypted(String txtUnencoded) {
		decrypted = txtUnencoded;
	}

	public static void setEncrypted(String txtEncoded) {
		encrypted = txtEncoded;
	}

	public static String encrypt(String strToEncrypt) {
		try {

			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Plaintext is encoded as UTF-8, and the ciphertext is Base64-encoded with the DEFAULT
			// flag, which breaks long output into lines and ends it with a newline.
			String encryptedTxt = new String(Base64.encode(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.DEFAULT), "UTF-8");
			setEncrypted(encryptedTxt);

		} catch (Exception e) {
			// Any failure, including a key that was never set, returns null and stores null as the
			// last result.
			System.out.println("Error while encrypting: " + e.toString());
			setEncrypted(null);
			return null;
		}
		return getEncrypted();
	}

	public static String decrypt(String strToDecrypt) {
		try {

			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Decoding with DEFAULT skips the line breaks that encrypt's output contains.
			byte[] asBytes = Base64.decode(strToDecrypt, Base64.DEFAULT);
			String decryptedTxt = new String(cipher.doFinal(asBytes));
			setDecrypted(decryptedTxt);
		} catch (Exception e) {
			// Malformed Base64, a wrong key or bad padding all return null and store null as the
			// last result.
			System.out.println("Error while decrypting: " + e.toString());
			setDecrypted(null);
			return null;
		}
		return getDecrypted();
	}

}
