package com.garsadex.vpn.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsadex.vpn.IVpnDelegate;
import com.garsadex.vpn.auth.GarsadexNbAuth;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's password login through the SDK, with Robolectric as the app's host. Not part of the
 * test run; see the README:
 * mvn -q test -Dtest=LoginExample -Dgateway.host=127.0.0.1 -Dgateway.port=9000 -Dlogin.user=alice -Dlogin.password=secret
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample implements IVpnDelegate {
    private final GarsadexNbAuth auth = GarsadexNbAuth.getInstance_2();
    private volatile int callbacks;

    @Override
    public void vpnCallback(int vpnResult, int authType) {
        System.out.println("vpnCallback: result " + vpnResult + ", auth type " + authType);
        if (vpnResult == RESULT_VPN_INIT_FAIL || vpnResult == RESULT_VPN_AUTH_FAIL) {
            System.out.println("vpnGeterr: " + auth.vpnGeterr());
        }
        callbacks++;
    }

    /** Prints whether the call started and, if it did, runs the main looper until its result arrives. */
    private void step(String call, boolean started) throws InterruptedException {
        System.out.println(call + ": " + started);
        int before = callbacks;
        for (int i = 0; started && i < 500 && callbacks == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void login() throws Exception {
        auth.init(RuntimeEnvironment.getApplication(), this);
        byte[] a = InetAddress.getByName(System.getProperty("gateway.host", "127.0.0.1")).getAddress();
        long host = (a[0] & 0xffL) << 24 | (a[1] & 0xff) << 16 | (a[2] & 0xff) << 8 | (a[3] & 0xff);
        step("vpnInit", auth.vpnInit(host, Integer.getInteger("gateway.port", 9000)));
        auth.setLoginParam(PASSWORD_AUTH_USERNAME, System.getProperty("login.user"));
        auth.setLoginParam(PASSWORD_AUTH_PASSWORD, System.getProperty("login.password"));
        step("vpnLogin", auth.vpnLogin(AUTH_TYPE_PASSWORD));
        System.out.println("vpnQueryStatus: " + auth.vpnQueryStatus());
        System.out.println("vpnQueryHardID: " + auth.vpnQueryHardID());
        System.out.println("vpnGetVersion: " + auth.vpnGetVersion());
        step("vpnLogout", auth.vpnLogout());
        System.out.println("vpnQuit: " + auth.vpnQuit());
    }
}
