package cn.m4399.operate;

/**
 * The user state handed to the game's status listener: empty when no user is logged in.
 */
public class StatusInfo {
    public String uid = "";
    public String name = "";
    public String nick = "";
    public String state = "";

    public StatusInfo() {
    }

    public StatusInfo(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    @Override
    public String toString() {
        return "StatusInfo{uid='" + uid + "', name='" + name + "', nick='" + nick + "'}";
    }
}
