/*
 * Ignores returned accounts; TokenExchanger checks for this type and treats a partial account
 * result as a failure.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.List;

import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.QuickAuthItem;

class NoOpNegotiation implements AuthDialogCallback {
    @Override
    public void onAccountsReturned(String token, List<QuickAuthItem> accounts) {
    }
}
