/*
 * Decodes standard Base64 text to bytes with Android's Base64 and its default flags.
 */
package cn.peldevo.verify.util;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
