package cn.m4399.operate;

/**
 * An error answer handed to {@link Callback#deliverError(HttpResponse)}.
 */
public class HttpResponse {
}
