/*
 * Holds string constants naming endpoints or actions as dotted keys, grouped by their first
 * segment into init, login, pay and operate families. Nothing in this class reads them, so what
 * each key means depends on the lookup that consumes it.
 */
package cn.m4399.operate;

public class ApiPaths {
  public static final String INIT_CONFIG = "init.config";
  public static final String INIT_UPDATE = "init.update";

  public static final String LOGIN_REQUEST_URL = "login.web.request_url";
  public static final String LOGIN_VALIDATE_MAIN = "login.web.validate_main";
  public static final String LOGIN_VALIDATE_BACKUP = "login.web.validate_backup";
  public static final String LOGIN_LOAD_URL = "login.web.load_url";
  public static final String LOGIN_INTERCEPT_URL = "login.web.intercept_url";
  public static final String LOGIN_CALLBACK = "login.web.calllback";
  public static final String LOGIN_AUTH_LAUNCH_APP = "login.auth.launch_app";
  public static final String LOGIN_AUTH_REFRESH_TOKEN = "login.auth.refresh_token";

  public static final String PAY_PRECHECK = "pay.precheck";
  public static final String PAY_ORDER = "pay.order";
  public static final String PAY_QQ_LAUNCH_APP = "pay.third.qq.launch_app";
  public static final String PAY_WECHAT_REQUEST_SCHEME = "pay.third.wechat.request_scheme";
  public static final String PAY_WECHAT_LAUNCH_APP = "pay.third.wechat.launch_app";

  /**
   * The %s slot is a format placeholder, so this key and the next are templates that become
   * complete keys only after a segment is substituted. For example,
   * String.format(PAY_THIRD_INVOKE_API, "qq") gives "pay.third.qq.invoke_api".
   */
  public static final String PAY_THIRD_INVOKE_API = "pay.third.%s.invoke_api";
  public static final String PAY_THIRD_LOAD_URL = "pay.third.%s.load_url";

  public static final String OPERATE_POPWINDOW_CREATE = "operate.popwindow.create";
  public static final String OPERATE_GAMEBOX_LAUNCH_APP = "operate.gamebox.launch_app";
  public static final String OPERATE_ACTION_LAUNCH_APP = "operate.action.launch_app";
  public static final String OPERATE_WEB_LOAD_URL = "operate.web.load_url";
}
