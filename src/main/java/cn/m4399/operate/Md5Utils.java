/*
 * Computes MD5 digests as hex strings from text, from bytes or from a file, and checks a file
 * against an expected digest. Every failure gives an empty string instead of throwing an
 * exception.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils {
    /**
     * Null or empty text gives "", not the digest of empty input; any other text is hashed as its
     * UTF-8 bytes.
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

    public static String md5Bytes(final byte[] bytes) {
        // An empty array is still hashed; only null gives "".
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

    /**
     * MD5 of the file's bytes in hex, or "" when it can't be read.
     */
    public static String md5File(File file) {
        // Reads the file in 16 KiB chunks, so a large file never has to fit in memory, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                digester.update(buf, 0, n);
            }
            return HexUtils.toHex(digester.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the file at path has the given MD5 (case ignored).
     */
    public static boolean verify(String path, String md5) {
        // An empty expected value fails at once, and an unreadable file gives "", which cannot
        // match a non-empty digest.
        return !TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(md5File(new File(path)));
    }
}
