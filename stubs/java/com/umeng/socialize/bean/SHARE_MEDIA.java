/*
 * Stand-in for the WeChat sign-in SDK's platform names (see UMShareAPI).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
