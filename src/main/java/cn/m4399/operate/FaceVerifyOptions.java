/*
 * Holds face verification settings as public fields, defaulting to the given language code, white
 * color, no video recording and no voice prompt.
 */
package cn.m4399.operate;

/**
 * 人脸识别配置参数。
 */
public class FaceVerifyOptions {
    /**
     * 界面语言，默认为 WBFaceVerifyLanguage_zh_cn
     */
    public String language = "WBFaceVerifyLanguage_zh_cn";
    /**
     * 界面配色，默认为 white
     */
    public String color = "white";
    /**
     * 是否需要录制视频，默认为 false
     */
    public boolean isRecordVideo = false;

    /**
     * 是否开启语音提示，默认为 false
     */
    public boolean isPlayVoice = false;

    /**
     * Joins all four fields into one line, quoting the two strings.
     */
    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + isRecordVideo +
                ", isPlayVoice=" + isPlayVoice +
                '}';
    }
}
