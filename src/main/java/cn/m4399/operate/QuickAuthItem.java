/*
 * Holds the session id, account name, phone, secret and token of a one-key login item in final
 * fields. save hands this item to OneKeyLogin.getInstance().onNegotiated, which is its only
 * behaviour beyond the getters.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;

/**
 * Item of phone-number and token used by the one-key login.
 */
public class QuickAuthItem {
  private final String sessionId;
  private final String accountName;
  private final String phone;
  private final String secret;
  private final String token;

  public QuickAuthItem(String sessionId, String accountName, String phone, String secret, String token) {
    this.sessionId = sessionId;
    this.accountName = accountName;
    this.phone = phone;
    this.secret = secret;
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  public String getSecret() {
    return secret;
  }

  public String getPhone() {
    return phone;
  }

  public void save() {
    OneKeyLogin.getInstance().onNegotiated(this);
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getAccountName() {
    return accountName;
  }
}
