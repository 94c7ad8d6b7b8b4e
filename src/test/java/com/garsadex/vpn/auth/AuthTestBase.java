package com.garsadex.vpn.auth;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsadex.vpn.IVpnDelegate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens a gateway on 127.0.0.1 for each test, inits the SDK with this class as its delegate and
 * records the results that reach it.
 */
public abstract class AuthTestBase implements IVpnDelegate {
    static final long LOOPBACK = 0x7F000001L;

    final GarsadexAuth auth;
    final List<int[]> results = new CopyOnWriteArrayList<>();
    final List<Thread> callbackThreads = new CopyOnWriteArrayList<>();
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** The gateway's answer to each request line; null keeps it silent. */
    volatile String answer = "OK";
    volatile Socket connection;
    ServerSocket gateway;

    AuthTestBase(GarsadexAuth auth) {
        this.auth = auth;
    }

    @Before
    public void setUp() throws Exception {
        gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = gateway.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                connection = socket;
                for (String line; (line = in.readLine()) != null; ) {
                    requests.add(line);
                    if (answer != null) send(answer);
                }
            } catch (IOException e) {
                // the gateway closed after its test
            }
        }).start();
        auth.init(RuntimeEnvironment.getApplication(), this);
    }

    @After
    public void tearDown() throws IOException {
        auth.vpnQuit();
        gateway.close();
    }

    void send(String line) throws IOException {
        connection.getOutputStream().write((line + "\n").getBytes());
    }

    @Override
    public void vpnCallback(int vpnResult, int authType) {
        callbackThreads.add(Thread.currentThread());
        results.add(new int[] {vpnResult, authType});
    }

    /** Runs the main looper until a result has arrived, and takes it. */
    int[] awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no result reached the delegate", results.isEmpty());
        return results.remove(0);
    }

    boolean loginWithPassword(String password) {
        auth.setLoginParam(PASSWORD_AUTH_USERNAME, "alice");
        auth.setLoginParam(PASSWORD_AUTH_PASSWORD, password);
        return auth.vpnLogin(AUTH_TYPE_PASSWORD);
    }
}
