package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device: a small HTTP server on 127.0.0.1 port 8443 that answers HEAD and
 * GET / with 200 and a small page holding the element that the app's language script looks up.
 */
public class DeviceStandIn {

    private static final byte[] PAGE = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Device</title></head>"
            + "<body><div id=\"sub-wrapper\">Device</div></body></html>").getBytes(StandardCharsets.UTF_8);

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.createContext("/", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, head ? -1 : PAGE.length);
            if (!head) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(PAGE);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Device stand-in on http://127.0.0.1:8443/");
    }
}
