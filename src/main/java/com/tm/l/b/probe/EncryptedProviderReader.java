/*
 * Reads an AES-encrypted value from a content provider and builds an identifier for a package,
 * using the provider URI, package name and two key halves held as static strings Base64-decoded
 * when the class loads. readValue queries the provider, takes the first row when its "status"
 * column is "success", Base64-decodes its "value" column and decrypts it with the joined key.
 * buildIdentifier looks up the package named by lookupKey and joins its name and version fields.
 * ServiceProbe reads lookupKey and uriString to check that the provider is present.
 */
package com.tm.l.b.probe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedProviderReader {
    private static final String keyPrefix = new String(Base64.decode(new byte[]{}, 2));
    private static final String keySuffix;
    /**
     * Package-visible so ServiceProbe can use the same package name and URI.
     */
    static final String lookupKey;
    static final String uriString;

    static {
        keySuffix = new String(Base64.decode(new byte[]{}, 2));
        lookupKey = new String(Base64.decode(new byte[]{}, 2));
        uriString = new String(Base64.decode(new byte[]{}, 2));
    }

    // Reads the first row and decrypts its value when the status is "success".
    static String readValue(Context ctx) throws Exception {
        Cursor cursor = null;
        String value = null;

        String result;
        try {
            cursor = ctx.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
            // Rows past the first are ignored; a null cursor, an empty result or any other status
            // returns null.
            if(cursor != null && cursor.moveToNext() && "success".equals(cursor.getString(cursor.getColumnIndex("status")))) {
                byte[] data = Base64.decode(cursor.getString(cursor.getColumnIndex("value")), 0);
                // The key bytes come from the joined halves; AES accepts only 16, 24 or 32 bytes,
                // and any other length makes decrypt return null.
                byte[] decryptedData = decrypt(data, keyPrefix + keySuffix);
                if(decryptedData != null) {
                    value = new String(decryptedData, "UTF-8");
                }

                // A "success" row whose decryption fails still returns null through value.
                result = value;
                return result;
            }

            result = null;
        } finally {
            // The cursor is closed on every path, including exceptions from the query or decoding,
            // which propagate to the caller.
            if(cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    private static byte[] decrypt(byte[] data, String key) {
        byte[] decrypted = null;

        try {
            // Plain "AES" uses the provider's default mode and padding, and the mode 2 passed to
            // init is Cipher.DECRYPT_MODE.
            Cipher cipher = Cipher.getInstance("AES");
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(2, spec);
            decrypted = cipher.doFinal(data);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return decrypted;
    }

    // Builds "packageName#versionName#versionCode", or "" when the package is unknown.
    public static String buildIdentifier(Context context) {
        if(context == null) {
            return "";
        } else {
            try {
                PackageInfoProvider pip = ServiceRegistry.getPackageInfoProvider();
                PackageSummary pi;
                try {
                    // A failed lookup returns "" without being reported, while failures further
                    // down are reported.
                    pi = pip.getPackageInfoWithMetaData(lookupKey);
                } catch (Exception e) {
                    return "";
                }

                if(pi != null) {
                    // Example: name "a.b", version "1.2" and code 7 give "a.b#1.2#7"; a null name
                    // or version leaves that field empty but keeps both separators.
                    StringBuilder sb = new StringBuilder();
                    if (pi.packageName != null) {
                        sb.append(pi.packageName);
                    }

                    sb.append("#");
                    if (pi.versionName != null) {
                        sb.append(pi.versionName);
                    }

                    sb.append("#");
                    sb.append(pi.versionCode);
                    return sb.toString();
                } else {
                    return "";
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                return "";
            }
        }
    }
}
