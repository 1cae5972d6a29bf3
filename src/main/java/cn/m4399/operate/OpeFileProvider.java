package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's FileProvider (authority: package + ".operate.FileProvider"), for apk installs and
 * shared files.
 */
public class OpeFileProvider extends FileProvider {
}
