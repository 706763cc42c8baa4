/*
 * Serializable record of a user's id, names, login state, phone and ID-card flags, held in final
 * fields. The no-argument constructor sets every string to "", both flags to false and idCardState
 * to 0.
 */
package cn.m4399.operate;

import java.io.Serializable;

/**
 * Information for user, include user-id, user-name and the login-state.
 */
public final class User implements Serializable {
  private final String uid;
  private final String name;
  private final String nick;
  private final String state;
  private final String phone;
  private final boolean idCheckedReal;
  private final int idCardState;
  private final boolean idCardEditable;

  public User() {
    uid = "";
    name = "";
    nick = "";
    state = "";
    phone = "";
    idCheckedReal = false;
    idCardState = 0;
    idCardEditable = false;
  }

  public int getIdCardState() {
    return idCardState;
  }

  public String getName() {
    return name;
  }

  public String getNick() {
    return nick;
  }

  public String getPhone() {
    return phone;
  }

  public String getState() {
    return state;
  }

  public String getUid() {
    return uid;
  }

  public boolean isIdCardEditable() {
    return idCardEditable;
  }

  public boolean isIdCheckedReal() {
    return idCheckedReal;
  }

  @Override
  public String toString() {
    // phone and the ID-card fields are left out, so a logged User shows only uid, name, nick and
    // state.
    return "User: [" + getUid() + "," + name + ", " + nick + ", " + state + "]";
  }

  /**
   * No argument is checked, so null strings pass straight through and the getters then return
   * null, unlike the empty defaults of the no-argument constructor.
   */
  public User(String uid, String name, String nick, String state, String phone,
       boolean idCheckedReal, int idCardState, boolean idCardEditable) {
    this.uid = uid;
    this.name = name;
    this.nick = nick;
    this.state = state;
    this.phone = phone;
    this.idCheckedReal = idCheckedReal;
    this.idCardState = idCardState;
    this.idCardEditable = idCardEditable;
  }
}
