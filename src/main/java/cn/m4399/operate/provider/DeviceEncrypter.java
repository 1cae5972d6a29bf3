package cn.m4399.operate.provider;

import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.AesCipher;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkHolder;

/**
 * Encrypts the device JSON (the "env" parameter) with AES, keyed by the digest of the game key;
 * the random IV goes first, both Base64. Null without a game key or when encryption fails.
 */
class DeviceEncrypter {
    String encrypt(String text) {
        OperateConfig config = SdkHolder.getInstance().getConfig();
        if (config == null || TextUtils.isEmpty(config.getGameKey())) {
            return null;
        }
        byte[] key = Md5Utils.md5String(config.getGameKey()).substring(0, 16).getBytes();
        byte[] iv = AesCipher.randomIv();
        String value = AesCipher.encrypt(key, text, iv);
        return value == null ? null : Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + value.trim();
    }
}
