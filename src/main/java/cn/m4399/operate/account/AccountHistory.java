/*
 * Keeps a comma-separated list of accounts in the "history_accounts" preferences under the key
 * "accounts". loadAccounts returns that string, or an empty one if nothing is saved. saveAccount
 * puts the given account at the front of the list.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.util.storage.PrefUtil;

/** 访问保存的账号信息 */
class AccountHistory {

    static String loadAccounts() {
        return PrefUtil.prefs("history_accounts")
                .getString("accounts", "");
    }

    static void saveAccount(String account) {
        PrefUtil.Prefs pref = PrefUtil.prefs("history_accounts");
        String historyAccounts = pref.getString("accounts", "");
        if (TextUtils.isEmpty(historyAccounts)) {
            pref.putString("accounts", account);
            return;
        }

        // The account goes first, followed by up to four other saved accounts
        String[] accounts = historyAccounts.split(",");
        StringBuilder newAccounts = new StringBuilder(account);
        int count = 0;
        // Copies of the new account are skipped. For example, saving "b" over "a,b,c" gives
        // "b,a,c".
        for (String other : accounts) {
            if (!account.equals(other) && count < 4) {
                newAccounts.append(',').append(other);
                count++;
            }
        }
        pref.putString("accounts", newAccounts.toString()).apply();
    }
}
