package cn.m4399.operate;

/**
 * The state an auth chain ({@link ResultCallback2}) hands from step to step.
 */
public class AuthSession {
}
