// Stand-in for the two outside services the app reads, for this machine: the planetary KP feed
// (GET /json/planetary_k_index_1m.json) and the weather forecast service (GET /v1/forecast).
// Run: java stubs/StandIn.java PORT (JDK only). Each request reads its data anew from stubs/kp.csv
// (readings, oldest first) and stubs/places.csv (places and their current readings, winds in km/h).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StandIn {
    static final Path DATA = Path.of("stubs");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/json/planetary_k_index_1m.json", exchange -> {
            try {
                // Entries here hold only time_tag and kp_index; the public planetary K-index feed
                // carries further fields in each entry.
                String readings = rows("kp.csv").stream()
                        .map(r -> "{\"time_tag\":\"" + r[0] + "\",\"kp_index\":" + r[1] + "}")
                        .collect(Collectors.joining(",", "[", "]"));
                send(exchange, 200, readings);
            } catch (Exception e) {
                send(exchange, 500, "[]");
            }
        });
        server.createContext("/v1/forecast", StandIn::forecast);
        server.start();
        System.out.println("Stand-in listening on http://127.0.0.1:" + args[0]);
    }

    static void forecast(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("latitude"));
            lon = Double.parseDouble(query.get("longitude"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":true,\"reason\":\"latitude and longitude must be numbers\"}");
            return;
        }
        try {
            // The nearest place; a degree of longitude shrinks with the cosine of the latitude.
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] r : rows("places.csv")) {
                double dLat = Double.parseDouble(r[1]) - lat;
                double dLon = (Double.parseDouble(r[2]) - lon) * Math.cos(Math.toRadians(lat));
                double distance = dLat * dLat + dLon * dLon;
                if (distance < best) {
                    best = distance;
                    nearest = r;
                }
            }
            double perUnit = "mph".equals(query.get("wind_speed_unit")) ? 1.609344 : 1;
            // The reply always carries latitude, longitude and these three current readings from
            // the nearest places.csv row, whatever the current parameter asks for; Open-Meteo
            // returns the variables requested, along with time and units fields.
            send(exchange, 200, String.format(java.util.Locale.ROOT,
                    "{\"latitude\":%s,\"longitude\":%s,\"current\":{\"temperature_2m\":%s,"
                            + "\"wind_speed_10m\":%.1f,\"wind_speed_120m\":%.1f}}",
                    nearest[1], nearest[2], nearest[3],
                    Double.parseDouble(nearest[4]) / perUnit, Double.parseDouble(nearest[5]) / perUnit));
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":true,\"reason\":\"" + e + "\"}");
        }
    }

    /** The data rows of a CSV file in stubs/, its header line left out. */
    static List<String[]> rows(String file) throws Exception {
        return Files.readAllLines(DATA.resolve(file)).stream().skip(1)
                .filter(line -> !line.isBlank()).map(line -> line.split(",")).collect(Collectors.toList());
    }

    static void send(HttpExchange exchange, int status, String body) {
        try (exchange) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
