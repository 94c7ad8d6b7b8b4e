package com.garsadex.vpn;

/**
 * 隧道认证SDK的参数或调用线程错误
 */
public class SFException extends Exception {

    public SFException(String message) {
        super(message);
    }
}
