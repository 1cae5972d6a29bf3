/*
 * Reads one notice from a JSON object, calling the base parse before reading its own keys.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NoticeItem extends JsonModel {
    public boolean onlyFirst; // <---- only_first
    public String noticeId; // <---- id
    public String content;
    public String funcName; // 游戏自定义处理函数名
    public String tips;
    public String title;

    public int sort;
    public int type;

    @Override
    void parse(JSONObject json) {
        super.parse(json);

        // Only the value 1 means true; 0, a missing key or any other number gives false.
        onlyFirst = json.optInt("only_first", 0) == 1;
        noticeId = json.optString("id");
        content = json.optString("content");
        funcName = json.optString("funcname");
        tips = json.optString("tips");
        title = json.optString("title");

        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
    }

}
