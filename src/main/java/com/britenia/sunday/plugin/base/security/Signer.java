package com.britenia.sunday.plugin.base.security;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Request signature: the user id RSA-encrypted with the server's public key.
 */
public class Signer {

    /**
     * Base64 (no wrap) of userId encrypted with the Base64 X.509 key (RSA/ECB/PKCS1Padding); null when
     * either is empty or anything fails.
     */
    public static String getSign(String publicKey, String userId) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sign = cipher.doFinal(userId.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sign, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
