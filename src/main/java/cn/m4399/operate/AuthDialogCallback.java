/*
 * One method, called with the phone number and every account found for it.
 */
package cn.m4399.operate;

import java.util.List;

/**
 * Receives the accounts bound to one phone number. The login stays pending until one of them is
 * chosen (QuickAuthItem.save, which calls OneKeyLogin.onNegotiated).
 */
public interface AuthDialogCallback {
    void onAccountsReturned(String phone, List<QuickAuthItem> accounts);
}
