package com.garsadex.vpn;

/**
 * 隧道认证回调接口
 * 
 * 该接口定义了登录参数key、认证方式、认证结果及隧道状态常量
 *
 */
public interface IVpnDelegate {
    

    /**
     * 密码认证-用户名 <br>
     * <br>key＝NamePasswordAuth.name，value＝用户名，string类型
     *
     */
    public static final String PASSWORD_AUTH_USERNAME = "NamePasswordAuth.name";

    /**
     * 密码认证-密码 <br>
     * <br>key＝NamePasswordAuth.password， value＝密码，string类型
     *
     */
    public static final String PASSWORD_AUTH_PASSWORD = "NamePasswordAuth.password";
    
    /**
     * 硬件绑定认证-硬件ID
     * <br>key＝HardIdAuth.harid, value＝硬件ID
     * 
     */
    public static final String HARDID_AUTH_HARDID = "HardIdAuth.harid";
    
    /**
     * 证书认证-p12格式证书密码
     * <br>key＝CertAuth.Certs.PassWord，value＝证书密码，string类型
     * 
     */
    public static final String CERT_PASSWORD = "CertAuth.Certs.PassWord";

    /**
     * 证书认证-p12格式证书文件
     * <br>key＝CertAuth.Certs.P12File，value＝证书文件，string类型
     * 
     */
    public static final String CERT_P12_FILE_NAME = "CertAuth.Certs.P12File";

    /**
     * 证书认证-PEM格式密钥文件
     * <br>key＝CertAuth.Certs.PEM.KeyFile，value＝PEM格式密钥文件名，string类型
     * 
     */
    public static final String CERT_PEM_KEY_FILE_NAME = "CertAuth.Certs.PEM.KeyFile";
    
    /**
     * 证书认证-PEM格式证书文件
     * <br>key＝CertAuth.Certs.Cert.KeyFile，value＝PEM格式证书文件名，string类型
     * 
     */
    public static final String CERT_PEM_CERT_FILE_NAME = "CertAuth.Certs.Cert.KeyFile";
    
    
    /**
     * 证书认证-PEM格式密钥文件内容
     * <br>key＝CertAuth.Certs.PEM.KeyConten，value＝PEM格式密钥文件内容，string类型
     * 
     */
    public static final String CERT_PEM_KEY_CONTENT = "CertAuth.Certs.PEM.KeyConten";
    

    /**
     * 证书认证-PEM格式证书内容
     * <br>key＝CertAuth.Certs.Cert.KeyConten，value＝PEM格式证书内容，string类型
     * 
     */
    public static final String CERT_PEM_CERT_CONTENT = "CertAuth.Certs.Cert.KeyConten";
    
    /**
     * USBKEY认证-PIN码
     * <br>key＝KeyAuth.Pin.Code，value＝USB pin码，string类型
     * 
     */
    public static final String USBKEY_AUTH_CODE = "KeyAuth.Pin.Code";

    /**
     * 认证方式-证书认证
     */
    public final static int AUTH_TYPE_CERTIFICATE = 0;

    /**
     * 认证方式-用户密码认证
     *
     */
    public final static int AUTH_TYPE_PASSWORD = 1;

    /**
     * 认证方式-短信口令认证
     *
     */
    public final static int AUTH_TYPE_SMS = 2;

    /**
     * 认证方式-短信口令认证
     *
     */
    public final static int AUTH_TYPE_SMS1 = 3;

    /**
     * 认证方式-硬件绑定认证
     *
     */
    public final static int AUTH_TYPE_HARDID = 4;

    /**
     * 认证方式-USBKEY认证
     *
     */
    public final static int AUTH_TYPE_USBKEY = 5;
    
    /**
     * 认证方式-Radius认证
     */
    public final static int AUTH_TYPE_RADIUS = 6;
    
    /**
     * 认证方式-令牌认证
     */
    public final static int AUTH_TYPE_TOKEN = 7;
    
    /**
     * 认证方式-动态口令认证
     *
     */
    public final static int AUTH_TYPE_TWF = 16;
    
    /**
     * 无认证方式
     *
     */
    public final static int AUTH_TYPE_NONE = 17;
    
    
    /**
     * 初始化失败
     */
    public final static int RESULT_VPN_INIT_FAIL = -2;
    
    
    /**
     * 认证失败
     */
    public final static int RESULT_VPN_AUTH_FAIL = -1;
    
    /**
     * 初始状态
     */
    public final static int RESULT_VPN_NONE = 0;

    /**
     * 初始化成功
     */
    public final static int RESULT_VPN_INIT_SUCCESS = 1;

    /**
     * 认证成功
     */
    public final static int RESULT_VPN_AUTH_SUCCESS = 2;

    /**
     * 退出认证
     */
    public final static int RESULT_VPN_AUTH_LOGOUT = 3;

    /**
     *	未启动
     */
    public final static int VPN_STATUS_UNSTART = 0;

    /**
     * 初始化中
     */
    public final static int VPN_STATUS_INITING = 1;

    /**
     * 初始化完成
     */
    public final static int VPN_STATUS_INIT_OK = 2;

    /**
     *登录中
     */
    public final static int VPN_STATUS_LOGINING = 3;

    /**
     * 重新登录中
     */
    public final static int VPN_STATUS_RELOGIN = 4;

    /**
     * 隧道已连接
     */
    public final static int VPN_STATUS_OK = 5;

    /**
     *退出中
     */
    public final static int VPN_STATUS_EXITING = 6;


    /**
     * 隧道认证结果回调
     *
     * @param vpnResult 认证结果
     * @param authType 认证方式
     */
    void vpnCallback(int vpnResult, int authType);
}
