package com.garsadex.vpn.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The non-blocking mode: calls return at once and results reach the delegate on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class GarsadexNbAuthTest extends AuthTestBase {

    public GarsadexNbAuthTest() {
        super(GarsadexNbAuth.getInstance_2());
    }

    @Test
    public void resultsReachDelegateOnMainThread() throws Exception {
        assertTrue(auth.vpnInit(LOOPBACK, gateway.getLocalPort()));
        assertArrayEquals(new int[] {RESULT_VPN_INIT_SUCCESS, AUTH_TYPE_NONE}, awaitResult());
        assertTrue(loginWithPassword("secret"));
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_SUCCESS, AUTH_TYPE_PASSWORD}, awaitResult());
        assertEquals(VPN_STATUS_OK, auth.vpnQueryStatus());
        for (Thread thread : callbackThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void stateChangingCallsOffMainThreadGiveFalse() throws Exception {
        List<Boolean> returned = new ArrayList<>();
        Thread other = new Thread(() -> {
            returned.add(auth.vpnInit(LOOPBACK, gateway.getLocalPort()));
            returned.add(auth.setLoginParam(PASSWORD_AUTH_USERNAME, "alice"));
            returned.add(auth.vpnLogin(AUTH_TYPE_NONE));
            returned.add(auth.vpnCancelLogin());
            returned.add(auth.vpnLogout());
        });
        other.start();
        other.join();
        assertEquals(List.of(false, false, false, false, false), returned);
        assertEquals(VPN_STATUS_UNSTART, auth.vpnQueryStatus());
    }

    @Test
    public void cancelledLoginNeverReports() throws Exception {
        answer = null;
        auth.vpnInit(LOOPBACK, gateway.getLocalPort());
        awaitResult();
        assertTrue(loginWithPassword("secret"));
        assertEquals(VPN_STATUS_LOGINING, auth.vpnQueryStatus());
        requests.take();
        assertTrue(auth.vpnCancelLogin());
        assertEquals(VPN_STATUS_INIT_OK, auth.vpnQueryStatus());

        send("OK");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertEquals(VPN_STATUS_INIT_OK, auth.vpnQueryStatus());
    }
}
