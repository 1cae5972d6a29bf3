/*
 * Plain holder for a file's name, MD5 checksum and download URL.
 */
package cn.m4399.operate.dll;

public class DllFileInfo {
    public String name;
    public String md5;
    public String url;
}
