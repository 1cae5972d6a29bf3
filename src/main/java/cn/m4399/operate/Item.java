/*
 * A read-only account entry. Its getters feed the shown account list, and select hands the whole
 * item to AccountManager's negotiation.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.carrier.AccountManager;

/**
 * One account offered by quick login; selecting it goes on logging in with its uid.
 */
public class Item {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatarUrl;

    public Item(String uid, String username, String nick, String loginTime, String avatarUrl) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatarUrl = avatarUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        // Falls back to the username when nick is null or empty; nick "" with username "abc" shows
        // "abc".
        return nick == null || nick.isEmpty() ? username : nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void select() {
        AccountManager.getInstance().notifyNegotiation(this);
    }

    @Override
    public String toString() {
        // Leaves nick and avatarUrl out of the text.
        return "Item{uid='" + uid + "', username='" + username + "', loginTime='" + loginTime + "'}";
    }
}
