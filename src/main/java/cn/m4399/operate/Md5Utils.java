package cn.m4399.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils {
    /**
     * Null, empty and encoding failure all return an empty string, so callers cannot tell them
     * apart. Text is hashed as UTF-8 bytes.
     */
    public static String md5String(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        byte[] bytes;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return md5Bytes(bytes);
    }

    /**
     * Null input and any exception from the digest provider both yield an empty string.
     */
    public static String md5Bytes(final byte[] bytes) {
        if (null == bytes) {
            return "";
        }

        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.update(bytes);
        } catch (final Exception e) {
            return "";
        }

        return HexUtils.toHex(digester.digest());
    }
}
