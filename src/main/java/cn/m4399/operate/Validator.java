package cn.m4399.operate;

/**
 * The payment channels the SDK knows, by the key the server uses.
 */
public class Validator {
    private static final String[][] CHANNELS = {
            {"alipay", "Alipay"}, {"wechat", "WeChat Pay"}, {"unionpay", "UnionPay"}, {"card", "Card"}};

    public static boolean isValidKey(String key) {
        return toChannelName(key) != null;
    }

    public static String toChannelName(String key) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(key)) {
                return channel[1];
            }
        }
        return null;
    }
}
