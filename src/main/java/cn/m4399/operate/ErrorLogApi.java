/*
 * Declares one API call, bound through its Action annotation to an error-log collection action.
 */
package cn.m4399.operate;

public interface ErrorLogApi {
    @Action("alipay.security.errorLog.collect")
    String collectErrorLog();
}
