package com.garsadex.vpn.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garsadex.vpn.SFException;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blocking mode: each result reaches the delegate before the call returns. */
@RunWith(RobolectricTestRunner.class)
public class GarsadexAuthTest extends AuthTestBase {

    public GarsadexAuthTest() {
        super(GarsadexAuth.getInstance());
    }

    @Test
    public void initRefusesNullDelegateAndOtherThreads() throws Exception {
        assertThrows(SFException.class, () -> auth.init(null, null));
        AtomicReference<Exception> thrown = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try {
                auth.init(null, this);
            } catch (SFException e) {
                thrown.set(e);
            }
        });
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof SFException);
    }

    @Test
    public void vpnInitConnectsToGatewayOrFails() throws Exception {
        assertTrue(auth.vpnInit(LOOPBACK, gateway.getLocalPort()));
        assertArrayEquals(new int[] {RESULT_VPN_INIT_SUCCESS, AUTH_TYPE_NONE}, results.remove(0));
        assertEquals(VPN_STATUS_INIT_OK, auth.vpnQueryStatus());
        assertFalse("a second init", auth.vpnInit(LOOPBACK, gateway.getLocalPort()));

        auth.vpnQuit();
        auth.init(null, this);
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        assertFalse(auth.vpnInit(LOOPBACK, closedPort));
        assertArrayEquals(new int[] {RESULT_VPN_INIT_FAIL, AUTH_TYPE_NONE}, results.remove(0));
        assertEquals("Connection refused", auth.vpnGeterr());
        assertEquals(VPN_STATUS_UNSTART, auth.vpnQueryStatus());
    }

    @Test
    public void passwordLoginSucceeds() throws Exception {
        assertFalse("login before init", loginWithPassword("secret"));
        assertTrue(results.isEmpty());
        auth.vpnInit(LOOPBACK, gateway.getLocalPort());
        results.clear();
        assertTrue(loginWithPassword("secret"));
        assertEquals("1 alice", requests.take());
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_SUCCESS, AUTH_TYPE_PASSWORD}, results.remove(0));
        assertEquals(VPN_STATUS_OK, auth.vpnQueryStatus());
    }

    @Test
    public void passwordLoginFailsWithoutPasswordOrOnRefusal() throws Exception {
        auth.vpnInit(LOOPBACK, gateway.getLocalPort());
        results.clear();
        assertFalse(loginWithPassword(""));
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_FAIL, AUTH_TYPE_PASSWORD}, results.remove(0));
        assertTrue(auth.vpnGeterr().contains(PASSWORD_AUTH_PASSWORD));
        assertTrue("nothing was sent", requests.isEmpty());

        answer = "account locked";
        assertFalse(loginWithPassword("secret"));
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_FAIL, AUTH_TYPE_PASSWORD}, results.remove(0));
        assertEquals("account locked", auth.vpnGeterr());
        assertEquals(VPN_STATUS_INIT_OK, auth.vpnQueryStatus());
    }

    @Test
    public void certificateLoginNeedsReadableFileOrContent() throws Exception {
        auth.vpnInit(LOOPBACK, gateway.getLocalPort());
        results.clear();
        auth.setLoginParam(CERT_P12_FILE_NAME, "/nonexistent/client.p12");
        auth.setLoginParam(CERT_PASSWORD, "secret");
        assertFalse(auth.vpnLogin(AUTH_TYPE_CERTIFICATE));
        assertEquals(RESULT_VPN_AUTH_FAIL, results.remove(0)[0]);
        assertTrue(auth.vpnGeterr().contains(CERT_P12_FILE_NAME));

        auth.setLoginParam(CERT_P12_FILE_NAME, null);
        auth.setLoginParam(CERT_PEM_KEY_CONTENT, "-----BEGIN PRIVATE KEY-----");
        auth.setLoginParam(CERT_PEM_CERT_CONTENT, "-----BEGIN CERTIFICATE-----");
        assertTrue(auth.vpnLogin(AUTH_TYPE_CERTIFICATE));
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_SUCCESS, AUTH_TYPE_CERTIFICATE}, results.remove(0));
    }

    @Test
    public void logoutThenQuitStopsResults() throws Exception {
        auth.vpnInit(LOOPBACK, gateway.getLocalPort());
        loginWithPassword("secret");
        results.clear();
        assertFalse("no login under way", auth.vpnCancelLogin());
        assertTrue(auth.vpnLogout());
        assertArrayEquals(new int[] {RESULT_VPN_AUTH_LOGOUT, AUTH_TYPE_PASSWORD}, results.remove(0));
        assertEquals(VPN_STATUS_INIT_OK, auth.vpnQueryStatus());
        assertFalse("logged out already", auth.vpnLogout());

        assertTrue(auth.vpnQuit());
        assertEquals(VPN_STATUS_UNSTART, auth.vpnQueryStatus());
        assertTrue(auth.vpnInit(LOOPBACK, gateway.getLocalPort()));
        assertTrue(results.isEmpty());
        assertFalse("login parameters forgotten", auth.vpnLogin(AUTH_TYPE_PASSWORD));
    }

    @Test
    public void queriesHardwareIdAndVersion() {
        String id = auth.vpnQueryHardID();
        assertNotEquals("", id);
        assertEquals(id, auth.vpnQueryHardID());
        assertNotEquals("", auth.vpnGetVersion());
    }
}
