/*
 * Keeps recent account names as one comma-separated string in a preferences file, newest first,
 * with at most MAX_HISTORY entries.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PrefsFile;

class AccountHistory {

    private static final String KEY_HISTORY_FILE = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_HISTORY = 5;

    static void addHistoryAccount(String account) {
        PrefsFile file = PrefsFile.open(KEY_HISTORY_FILE);
        String histories = file.getString(KEY_ACCOUNTS, "");
        if (histories == null) {
            file.put(KEY_ACCOUNTS, account);
            return;
        }

        // Rebuilds the list with the new account at the front, dropping its old copy and keeping
        // up to four others: adding "c" to "a,b,c,d,e" gives "c,a,b,d,e", adding "f" gives
        // "f,a,b,c,d".
        String[] accountArray = histories.split(",");
        StringBuilder newAccValue = new StringBuilder(account);
        int accountCount = 0;
        for (String acc : accountArray) {
            if (!account.equals(acc)) {
                if (accountCount < MAX_HISTORY - 1) {
                    newAccValue.append(",");
                    newAccValue.append(acc);
                    accountCount++;
                }
            }
        }
        file.put(KEY_ACCOUNTS, newAccValue.toString()).apply();
    }

    static String getHistoryAccounts() {
        return PrefsFile.open(KEY_HISTORY_FILE).getString(KEY_ACCOUNTS, "");
    }
}
