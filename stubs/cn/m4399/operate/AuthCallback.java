// Stand-in for the outside authorization SDK's result listener (no member is called in the app).
package cn.m4399.operate;

public interface AuthCallback {
}
