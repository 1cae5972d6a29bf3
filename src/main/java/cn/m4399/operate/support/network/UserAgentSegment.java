package cn.m4399.operate.support.network;

/**
 * A piece of the User-Agent: type 0 goes in front of the agent, any other type after it.
 */
public class UserAgentSegment {
    public final int type;
    public final String value;

    public UserAgentSegment(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
