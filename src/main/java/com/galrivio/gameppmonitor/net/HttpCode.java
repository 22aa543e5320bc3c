/*
 * Maps the sign-in error codes 1 to 3 to Chinese messages (user not found, wrong password, WeChat
 * check failed). Any other code, such as 7, gives the generic failure text ending in that code.
 */
package com.galrivio.gameppmonitor.net;

/**
 * Messages for the error codes that the server's sign-in returns.
 */
public class HttpCode {
    public static final int ERR_USER_NOT_FOUND = 1;
    public static final int ERR_WRONG_PASSWORD = 2;
    public static final int ERR_WECHAT_AUTH = 3;

    public static String getErrMessage(int code) {
        switch (code) {
            case ERR_USER_NOT_FOUND:
                return "用户不存在";
            case ERR_WRONG_PASSWORD:
                return "密码错误";
            case ERR_WECHAT_AUTH:
                return "微信登录验证失败";
            default:
                return "登录失败，错误码:" + code;
        }
    }
}
