package com.galdarix.sgj.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Builds the esk token: DES/ECB/PKCS5Padding over the parts joined with "|",
 * with a key shared with the server, Base64 encoded.
 */
public class DesEncryptClientUtil {
	/** The 8-byte key shared with the server. */
	private static final String KEY = "sgj2015k";

	public static String encrypt(String... parts) {
		try {
			StringBuilder sb = new StringBuilder();
			if (parts != null) {
				for (int i = 0; i < parts.length; i++) {
					if (i > 0) {
						sb.append('|');
					}
					sb.append(parts[i]);
				}
			}
			DESKeySpec spec = new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(spec);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] out = cipher.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			return "";
		}
	}
}
