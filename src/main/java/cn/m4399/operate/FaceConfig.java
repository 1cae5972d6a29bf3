package cn.m4399.operate;

/**
 * The face-verify client: its id, business type and platform, sent with each detection request.
 */
public class FaceConfig {
    public String id;
    public String bsType;
    public int platform;

    public FaceConfig(String id, String bsType, int platform) {
        this.id = id;
        this.bsType = bsType;
        this.platform = platform;
    }
}
