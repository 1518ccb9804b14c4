package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the cloud server, on localhost. Its root page, shown in the app's WebView, lists the
 * bound devices; /device?action=bind binds a DeviceSN: Status 1 when new, 2 when already bound,
 * -3 with an Exception when DeviceSN or IP is missing. Each request is printed with its Cookie.
 * Start: java -cp target/classes standin.CloudStandIn [PORT]  (port 8180 by default)
 */
public class CloudStandIn {
    public final Map<String, String> boundDevices = new ConcurrentHashMap<>();
    public volatile String lastCookie;
    private final HttpServer server;

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println(exchange.getRequestURI() + " Cookie: " + lastCookie);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        if (exchange.getRequestURI().getPath().equals("/device")) {
            String serial = query.get("DeviceSN"), ip = query.get("IP");
            if (serial == null || serial.isEmpty() || ip == null || ip.isEmpty()) {
                body = "{\"Status\":-3,\"Exception\":\"DeviceSN and IP are required\"}";
            } else {
                String device = "IP " + ip + ", model " + query.get("model") + ", at " + query.get("latitude") + "," + query.get("longitude");
                body = boundDevices.putIfAbsent(serial, device) == null ? "{\"Status\":1}" : "{\"Status\":2}";
            }
        } else {
            StringBuilder page = new StringBuilder("<html><body><h1>Bound devices</h1><ul>");
            boundDevices.forEach((serial, device) -> page.append("<li>").append(serial).append(": ").append(device).append("</li>"));
            body = page.append("</ul></body></html>").toString();
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
