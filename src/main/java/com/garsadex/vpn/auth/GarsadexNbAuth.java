package com.garsadex.vpn.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garsadex.vpn.IVpnDelegate;
import com.garsadex.vpn.SFException;

/**
 * 异步模式的隧道认证管理器<br>
 * 接口只能在主线程调用，回调通过Handler转到主线程<br>
 * 负责以下隧道调用事宜：<br>
 * 1. 初始化隧道认证相关参数<br>
 * 2. 登陆／登出<br>
 * 3. 退出<br>
 *
 */
public class GarsadexNbAuth extends GarsadexAuth {
    private static final String TAG = GarsadexNbAuth.class.getName();
    
    private static Handler mHandler = null;
    
    /**
     * Private, so getInstance_2 is the only way to create this class.
     */
    private GarsadexNbAuth(){}
    
    /**
     * 获取GarsadexNbAuth单例
     * 
     */
    public static GarsadexNbAuth getInstance_2() {
        synchronized ( GarsadexNbAuth.class ) {
            // The field is shared with GarsadexAuth, so an instance is created here unless one of this
            // class exists; a plain GarsadexAuth made by its getInstance is replaced.
            if (!(instance instanceof GarsadexNbAuth))
                instance = new GarsadexNbAuth();
            return (GarsadexNbAuth)instance;
        }
    }
    
    @Override
    public void init(Context context, IVpnDelegate delegate) throws SFException {
        // The parent checks run first, so a failing init throws before a handler exists. They also
        // require the main thread, so the Handler binds to the main Looper.
        super.init(context, delegate);
        mHandler = new CallbackHandler();
    }
    
    @Override
    public boolean vpnInit(long host, int port) {
        // Unlike init, a wrong thread gives false and a log line, not an exception. The same rule
        // guards each state-changing call below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.i(TAG, "vpnInit, current thread is not main thread.");
            return false;
        }
        
        return nVpnInit(host, port, true) == 0;
    }

    @Override
    public boolean setLoginParam(String loginParamName, String loginParam) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.i(TAG, "setLoginParam, current thread is not main thread.");
            return false;
        }
        
        return nSetLoginParam(loginParamName, loginParam, true) == 0;
    }

    @Override
    public boolean vpnLogin(int authType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.i(TAG, "vpnLogin, current thread is not main thread.");
            return false;
        }
        
        return nVpnLogin(authType, true) == 0;
    }

    @Override
    public boolean vpnCancelLogin() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.i(TAG, "vpnCancelLogin, current thread is not main thread.");
            return false;
        }
        
        return nVpnCancelLogin(true) == 0;
    }

    @Override
    public boolean vpnLogout() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.i(TAG, "vpnLogout, current thread is not main thread.");
            return false;
        }
        
        return nVpnLogout(true) == 0;
    }

    @Override
    public boolean vpnQuit() {
        mContext = null;
        mDelegate = null;
        // With the handler cleared, vpnCallback drops later results. Messages already queued still
        // reach handleMessage, where the cleared delegate stops them.
        mHandler = null;
    	return nVpnQuit(true) == 0;
    }

    @Override
    public int vpnQueryStatus() {
        // The query calls have no main-thread check.
        return nVpnQueryStatus(true);
    }

    @Override
    public String vpnQueryHardID() {
        return nVpnQueryHardID(true);
    }

    @Override
    public String vpnGeterr() {
        return nVpnGeterr(true);
    }

    @Override
    public String vpnGetVersion() {
        return nVpnGetVersion(true);
    }
    
    /**
     * 本地库的认证结果回调，通过Handler转发到主线程
     * @param result 认证结果
     * @param authType 认证方式
     */
    public static void vpnCallback(int result, int authType) {
        Log.d(TAG, "vpn result is " + result + ", authType is " + authType);
        // Before init or after vpnQuit there is no handler, so the result is logged and dropped.
        // Read once, as vpnQuit on another thread may clear the field meanwhile.
        Handler handler = mHandler;
        if(handler == null) { Log.w(TAG, "my handler is null."); return; }
        // arg1 carries the result and arg2 the auth type. Message.obtain reuses a message from the
        // global pool.
        Message msg = Message.obtain();
        msg.arg1 = result;
        msg.arg2 = authType;
        handler.sendMessage(msg);
    }

    /**
     * Static, so this hides GarsadexAuth.getInstance rather than overriding it. The class named at
     * the call site decides which one runs.
     */
    public static GarsadexAuth getInstance() {
        return getInstance_2();
    }
    
    @SuppressLint("HandlerLeak")
    private class CallbackHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.d(TAG, "msg vpn result is " + msg.arg1 + ", authType is " + msg.arg2);
            // Checked again because vpnQuit may clear the delegate after the message was sent.
            if(mDelegate != null) { mDelegate.vpnCallback(msg.arg1, msg.arg2); }
        }
    }
}
