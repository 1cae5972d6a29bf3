// Stand-in for the outside authorization SDK's request (key and value of the authorization asked).
package cn.m4399.operate;

public class AuthRequest {
    public final String key;
    public final String value;

    public AuthRequest(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
