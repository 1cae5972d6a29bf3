package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a private value sent to the server (a phone number, a name, an ID number) with a short
 * key: each byte XOR-ed with the key's bytes in turn, then Base64.
 */
public class SignUtil {

    public static String encode(String key, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] keys = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keys[i % keys.length];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
