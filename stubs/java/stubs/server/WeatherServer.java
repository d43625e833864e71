/*
 * Stand-in for the weather provider's HTTP API, which these machines cannot reach. It answers
 * GET /data/2.5/weather?lat=..&lon=..&units=metric|imperial&appid=.. with a temperature computed
 * from the latitude (warm at the equator, cold at the poles), in the asked unit, and 401 without
 * an appid. Start: java stubs/java/stubs/server/WeatherServer.java PORT
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", WeatherServer::handle);
        server.start();
        return server;
    }

    static double celsius(double latitude) {
        return 30 - 0.5 * Math.abs(latitude);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status;
        String body;
        if (query.getOrDefault("appid", "").isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body = "{\"cod\":400,\"message\":\"Nothing to geocode\"}";
        } else {
            double temp = celsius(Double.parseDouble(query.get("lat")));
            // The temperature comes from the latitude alone, not live weather (lat 40 gives 30 −
            // 0.5·40 = 10 °C); units other than imperial, or none, stay Celsius, whereas the real
            // API returns Kelvin when units is omitted.
            if ("imperial".equals(query.get("units"))) temp = temp * 9 / 5 + 32;
            status = 200;
            body = String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"main\":{\"temp\":%.2f},\"cod\":200}",
                    query.get("lat"), query.get("lon"), temp);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Weather server stand-in on http://127.0.0.1:" + port);
    }
}
