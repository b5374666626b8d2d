// Stand-in for the two outside servers that the app talks to, for trying the app on this machine:
// the activation server (Global.ServerShemel, /activate.php), a licence check that always refuses,
// and the IPTV panel (/player_api.php), whose live channels and categories come from stubs/panel.txt.
// Run: java stubs/PanelServer.java [port]   (port 8080 by default, the app's default addresses)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class PanelServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // every account is unknown here: no key is made and none is granted
        server.createContext("/activate.php", ex -> {
            ex.getRequestBody().readAllBytes();
            send(ex, "{\"error\":\"true\"}");
        });
        server.createContext("/player_api.php", ex -> {
            String action = "";
            for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("action=")) action = pair.substring(7);
            }
            if (action.equals("get_live_streams")) {
                send(ex, list("stream", "stream_id", "num", "name", "stream_icon", "category_id"));
            } else if (action.equals("get_live_categories")) {
                send(ex, list("category", "category_id", "category_name"));
            } else {
                send(ex, "[]");
            }
        });
        server.start();
        System.out.println("Stand-in servers on http://localhost:" + port + "/");
    }

    // The data file's lines of that kind as a JSON array: each line is "kind|value|value|...".
    static String list(String kind, String... fields) throws IOException {
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (String line : Files.readAllLines(Path.of("stubs/panel.txt"))) {
            String[] values = line.split("\\|", -1);
            if (!values[0].equals(kind)) continue;
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (int i = 0; i < fields.length; i++) {
                String value = i + 1 < values.length ? values[i + 1].trim() : "";
                item.add("\"" + fields[i] + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            array.add(item.toString());
        }
        return array.toString();
    }

    static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
