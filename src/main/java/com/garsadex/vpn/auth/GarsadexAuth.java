package com.garsadex.vpn.auth;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.garsadex.vpn.IVpnDelegate;
import com.garsadex.vpn.SFException;

/**
 * 深信服隧道认证管理器<br>
 * 负责以下隧道调用事宜：<br>
 * 1. 初始化隧道认证相关参数<br>
 * 2. 登陆／登出<br>
 * 3. 退出<br>
 *
 */
public class GarsadexAuth {

    /**
     * Shared by GarsadexAuth and GarsadexNbAuth, so tags from either class show the base class name
     * only where this field is used.
     */
    private static final String TAG = GarsadexAuth.class.getName();
    
    /**
     * Shared with GarsadexNbAuth. The first getInstance call fixes the object that later calls of
     * either method return, except that getInstance_2 replaces a plain GarsadexAuth.
     */
    protected static GarsadexAuth instance = null;
    
    protected static IVpnDelegate mDelegate = null;
    
    protected static Context mContext = null;
    
    static {
    	// Runs once, when the class is first initialised, so both libraries are loaded before any
    	// native method can be called. A missing library fails class initialisation with
    	// UnsatisfiedLinkError.
    	System.loadLibrary("SATknP11");
        System.loadLibrary("auth_forward");
    }
    
    protected GarsadexAuth(){}
    
    public static GarsadexAuth getInstance() {
    	synchronized (GarsadexAuth.class) {
    		if(instance == null)
        		instance = new GarsadexAuth();
    		return instance;
		}
    }
    
    protected native int nVpnInit(long host, int port, boolean isAsync);
    protected native int nSetLoginParam(String key, String param, boolean isAsync);
    protected native int nVpnLogin(int authType, boolean isAsync);
    protected native int nVpnCancelLogin(boolean isAsync);
    protected native int nVpnLogout(boolean isAsync);
    protected native int nVpnQuit(boolean isAsync);
    protected native int nVpnQueryStatus(boolean isAsync);
    protected native String nVpnQueryHardID(boolean isAsync);
    protected native String nVpnGeterr(boolean isAsync);
    protected native String nVpnGetVersion(boolean isAsync);
    
    
    /**
     * 初始化深信服隧道认证SDK
     * 
     * @param context 		    安卓上下文
     * @param delegate          隧道认证回调接口
     * @throws SFException      如果参数错误或非主线程则抛出该异常
     *
     */
    public void init(Context context, IVpnDelegate delegate) throws SFException {
        // Both checks run before anything is stored. A call off the main thread or with a null
        // delegate keeps the previous context and delegate. context itself is not checked and may
        // be null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new SFException("current thread is not main thread.");
        }

        if (delegate == null) {
            throw new SFException("param error, delegate is null.");
        }
        
        // Stored before garsadexHook, so the delegate is already in place once the native hook is
        // installed.
        mContext = context;
        mDelegate = delegate;
        
        garsadexHook();
    }

    /**
     * 在本地库中安装Hook
     *
     * @return 本地库返回值
     */
    private native int garsadexHook();
    
    /**
     * 初始化隧道服务
     * 
     * @param host 服务器地址
     * @param port 服务器端口
     * @return true执行成功，false执行失败
     */
    public boolean vpnInit(long host, int port) {
    	// The native call reports 0 for success. Every other code becomes false, and the code
    	// itself is not kept.
    	return nVpnInit(host, port, false) == 0;
    }
    
    /**
     * 设置认证所需的登陆参数
     * 
     * @param loginParamName 为登陆参数key（定义见IVpnDelegate.java）
     * @param loginParam 为登陆参数value
     * @return true执行成功，false执行失败
     */
    public boolean setLoginParam(String loginParamName, String loginParam) {
    	return nSetLoginParam(loginParamName, loginParam, false) == 0;
    }
    
    /**
     * 发起认证请求，认证结果通过vpnCallback回调
     *
     * @param authType 为当前用户认证类型
     * @return true执行成功，false执行失败
     */
    public boolean vpnLogin(int authType) {
    	// true only means the native call returned 0. The authentication result arrives later
    	// through vpnCallback.
    	return nVpnLogin(authType, false) == 0;
    }
    
    /**
     * 取消认证
     * @return true执行成功，false执行失败
     */
    public boolean vpnCancelLogin() {
    	return nVpnCancelLogin(false) == 0;
    }
    
    /**
     * 注销用户登录
     * @return true执行成功，false执行失败
     */
    public boolean vpnLogout() {
    	return nVpnLogout(false) == 0;
    }
    
    /**
     * 结束认证隧道并释放资源，之后需要重新初始化
     * @return true执行成功，false执行失败
     */
    public boolean vpnQuit() {

        // Cleared before the native quit, so any result reported during or after quit is dropped
        // by vpnCallback. init must run again before results are delivered.
        mContext = null;
        mDelegate = null;
    	return nVpnQuit(false) == 0;
    }

    /**
     * 获取隧道状态
     * @return 隧道状态（定义见IVpnDelegate.java）
     */
    public int vpnQueryStatus() {
    	// Returned unchanged, as one of the VPN_STATUS_* values in IVpnDelegate.
    	return nVpnQueryStatus(false);
    }
    
    /**
     * 获取客户端硬件ID
     * @return 硬件ID
     */
    public String vpnQueryHardID() {
    	return nVpnQueryHardID(false);
    }
    
    /**
     * 获取隧道错误信息
     * @return 错误信息
     */
    public String vpnGeterr() {
    	return nVpnGeterr(false);
    }
    
    /**
     * 获取隧道版本
     * @return 版本信息
     */
    public String vpnGetVersion() {
    	return nVpnGetVersion(false);
    }
    
    /**
     * 本地库的认证结果回调，转发给已注册的IVpnDelegate
     * 				
     * @param vpnResult 认证结果
     * @param authType 认证方式
     */
    public static void vpnCallback(int vpnResult, int authType) {
        // Runs on whichever thread the native library calls from. With no delegate, before init or
        // after vpnQuit, the result is only logged.
        Log.d(TAG, "vpn result is " + vpnResult + ", authType is " + authType);
        // Read once, as vpnQuit on another thread may clear the field meanwhile.
        IVpnDelegate delegate = mDelegate;
        if(delegate != null) { delegate.vpnCallback(vpnResult, authType); }
    }
}
