/*
 * Builds an authorization request whose app key is the first constructor argument and whose JSON
 * body holds version, data, user id and function type, the last defaulting to "authz". Setters
 * take effect only if called before getParams, and getRawParam yields null for every key.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends SignedParamProvider {
    private final String type;
    private final String version;
    private final String data;
    private String userCapaId;
    private String funcType = "authz";

    public AuthzRequest(String game, String ver, String data) {
        this.type = game;
        this.version = ver;
        this.data = data;
    }

    @Override
    public String getAppKey() {
        return type;
    }

    @Override
    protected String getRawParam(String key) {
        return null;
    }

    @Override
    public JSONObject getParams() {
        JSONObject body = new JSONObject();
        try {
            body.put("ver", version);
            body.put("data", data);
            // With org.json a null value removes the key, so userCapaid is left out until
            // setUserCapaId gives a non-null id.
            body.put("userCapaid", userCapaId);
            body.put("funcType", funcType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setUserCapaId(String userCapaId) {
        this.userCapaId = userCapaId;
    }
}
