/*
 * Turns a PEM or bare Base64 RSA public key into a PublicKey and uses it to encrypt a string,
 * returning the ciphertext as Base64. Key and cipher failures are logged and turned into null, not
 * thrown, so callers must check the results of getKey and encryptAndBase64 for null. The usual
 * order is getKey once, then encryptAndBase64 for each value.
 */
package com.fenvevo.merchant.util;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.android.logging.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes. Null input or an invalid key gives null.
     */
    private static PublicKey getKey(final byte[] keyBytes) {
        if (keyBytes == null) {
            return null;
        }
        try {
            final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            final KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        } catch (final GeneralSecurityException e) {
            Log.e("While getting Key", e);
        }
        return null;
    }

    public static PublicKey getKey(final String pubKeyString) {
        return getKey(keyBytes(pubKeyString));
    }

    private static byte[] keyBytes(final String pubKeyString) {
        if (TextUtils.isEmpty(pubKeyString)) {
            return null;
        }
        // Strips armor lines such as -----BEGIN PUBLIC KEY-----, leaving the Base64 body.
        // Base64.DEFAULT skips the line breaks that remain.
        final String sr = pubKeyString.replaceAll("-----[^-]+-----", "");
        return Base64.decode(sr, Base64.DEFAULT);
    }

    private static byte[] encrypt(final PublicKey key, final String aesKey) {
        try {
            // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, for
            // example 245 bytes with a 2048-bit key. Longer input fails with a
            // GeneralSecurityException and gives null.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(aesKey.getBytes());
        } catch (final GeneralSecurityException e) {
            Log.e("While getting Cipher", e);
            return null;
        }
    }

    public static String encryptAndBase64(final PublicKey key, final String aesKey) {
        if (key == null || TextUtils.isEmpty(aesKey)) {
            return null;
        }

        final byte[] encrypted = encrypt(key, aesKey);

        if (encrypted == null) {
            return null;
        }

        // NO_WRAP keeps the result on a single line.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
