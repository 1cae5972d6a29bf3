package cn.m4399.operate.account.carrier;

import cn.m4399.operate.Item;
import cn.m4399.operate.support.network.ResponseParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login response data, including user information, single account data, and account list data.
 */
public class LoginResponse implements ResponseParser {
    /**
     * The user id
     **/
    protected String uid;

    /**
     * The access token
     **/
    protected String accessToken;

    /**
     * The refresh token
     **/
    protected String refreshToken;

    /**
     * The register flag of the response
     **/
    protected boolean register;

    /**
     * The response code
     **/
    private int code;

    /**
     * The masked phone number of the account
     **/
    String phone;

    /**
     * The accounts offered for selection
     **/
    final List<Item> accounts = new ArrayList<>();

    /**
     * Get the access token
     *
     * @return The access token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Get the refresh token for the account
     *
     * @return Get the refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Get the register flag
     *
     * @return True if the response's register value is 1
     */
    public boolean isRegister() {
        return register;
    }

    /**
     * Get the userid
     *
     * @return The userid
     */
    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        /*
         * Code 100 carries a single account, code 100001 a list of accounts to choose from.
         */
        code = json.optInt("code");
        return status == HttpURLConnection.HTTP_OK
                && (code == 100 || code == 100001) && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject json) {
        if (code == 100) {
            uid = json.optString("uid");
            accessToken = json.optString("accessToken");
            refreshToken = json.optString("refreshToken");
            register = json.optInt("register", 0) == 1;
        } else {
            phone = json.optString("phone", "1**********");

            JSONArray dataSet = json.optJSONArray("data");
            if (dataSet != null) {
                for (int i = 0; i < dataSet.length(); ++i) {
                    JSONObject data = dataSet.optJSONObject(i);
                    if (data != null) {
                        accounts.add(new Item(data.optString("uid"),
                                data.optString("username"),
                                data.optString("nick"),
                                data.optString("loginTime"),
                                data.optString("sface")));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
