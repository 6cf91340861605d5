// Stand-in for the SelraLia backend: records the devices that the library posts to /device.
// Run: java stubs/backend/eu/selralia/backend/BackendStub.java 8080
package eu.selralia.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    /** The last parameters posted for each "projectToken/deviceId". */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final HttpServer server;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device", exchange -> {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2 && !nameValue[1].isEmpty()) {
                    params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            boolean valid = "POST".equals(exchange.getRequestMethod()) && params.containsKey("projectToken")
                    && params.containsKey("deviceId") && params.containsKey("registrationId");
            if (valid) {
                devices.put(params.get("projectToken") + "/" + params.get("deviceId"), params);
                System.out.println("Recorded " + params);
            }
            exchange.sendResponseHeaders(valid ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]));
    }
}
