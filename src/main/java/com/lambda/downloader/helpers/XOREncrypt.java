/*
 * Provides a character-wise XOR transform of strings and a fingerprint of the app's signing
 * certificate. encryptString XORs each character with the key character at the same position
 * modulo the key length. Applying it twice with the same key therefore restores the input, which
 * is why decryptString simply calls it. getIt hashes the signing certificates with the "SHA"
 * digest and returns the Base64 form of the last one.
 */
package com.lambda.downloader.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XOREncrypt {
    //Method to encrypt string
    public static String encryptString(String uriStr, String key) {
        StringBuffer uriStrBuffer = new StringBuffer(uriStr);
        int strLen = uriStr.length();
        // The key must be non-empty; with length 0 the modulo below throws ArithmeticException.
        int keyLen = key.length();
        for (int position = 0; position < strLen; position++) {
            // Example: with a two-character key, position 3 uses key index 3 % 2 = 1. Output
            // characters can be non-printable.
            uriStrBuffer.setCharAt(position, (char) (uriStr.charAt(position) ^
                    key.charAt(position % keyLen)));
        }
        return uriStrBuffer.toString();
    }

    //Method to decrypt string
    public static String decryptString(String uriStr, String key) {
        return encryptString(uriStr, key);
    }

    // Returns the Base64 SHA hash of the last signing certificate of the app
    public static String getIt(Context context) {
        String hash = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messegeDigest = MessageDigest.getInstance("SHA");
                messegeDigest.update(signature.toByteArray());
                // Each pass overwrites hash, so only the last signature's digest is returned.
                // Base64.DEFAULT adds a trailing line break. If the lookup fails, the empty
                // initial value is returned.
                hash = Base64.encodeToString(messegeDigest.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.logException(e);
        }
        return hash;
    }
}
