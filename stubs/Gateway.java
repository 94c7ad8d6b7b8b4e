/*
 * Stand-in for the VPN gateway, a sign-in server that can't be had here. It listens on
 * 127.0.0.1:PORT, keeps each connection open and answers "OK" to every request line.
 * Run: java stubs/Gateway.java PORT
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Gateway {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("gateway listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println("request: " + line);
                        socket.getOutputStream().write("OK\n".getBytes());
                    }
                } catch (Exception e) {
                    System.out.println("connection closed: " + e);
                }
            }).start();
        }
    }
}
