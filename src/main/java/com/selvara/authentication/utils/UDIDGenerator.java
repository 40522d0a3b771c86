/*
 * Builds a per-install device identifier: a SHA-1 digest written as lowercase hex, cached in a
 * static field and persisted in the default SharedPreferences under "device_id". getUdid tries
 * memory first, then the stored preference. Only then does it derive a new value from ANDROID_ID,
 * or from a random UUID when ANDROID_ID is null or equals the one value the code rejects. The
 * derived value is saved, so later calls and runs return the same string.
 */
package com.selvara.authentication.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helper class to build an UDID from a device.
 */
public final class UDIDGenerator {

    private static String udid;

    private static final String PREFS_DEVICE_ID = "device_id";

    public static final String getUdid(final Context context) {
        if (udid == null){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored value wins over ANDROID_ID, so an ID made from a random UUID stays fixed
            // across runs.
            String storedUDID = prefs.getString(PREFS_DEVICE_ID, null);
            if (storedUDID != null) {
                udid = storedUDID;
            } else {
                // use derived ANDROID_ID if available
                String rawUDIDToConvert = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (rawUDIDToConvert == null || rawUDIDToConvert.equals("9774d56d682e549c")) {
                    // generate a new random ID
                    rawUDIDToConvert = UUID.randomUUID().toString();
                }
                udid = convertToHex(sha1(rawUDIDToConvert));

                // store in preferences
                prefs.edit().putString(PREFS_DEVICE_ID, udid).apply();
            }
        }
        return udid;
    }    

    /**
     * If SHA-1 is unavailable, the raw input bytes are returned unhashed, and getUdid then stores
     * their hex form.
     */
    private static final byte[] sha1(String s) {
        // turn to bytes
        byte[] data = null;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            data = s.getBytes();
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException nsae) {
            return data;
        }
    }
    
    private static final String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b: data) {
            // The mask after the shift drops sign-extended bits. Byte 0xFF promotes to -1, and (-1
            // >>> 4) & 0x0F is 15, giving "f". Byte 0x3C gives "3" and then "c".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append(   (0 <= halfbyte) && (halfbyte <= 9) 
                            ? (char) ('0' + halfbyte)
                            : (char) ('a' + halfbyte - 10) );
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    
}
