/*
 * Stand-in for the SDK's backend server, which can't be had here: a small working server on the
 * JDK's HTTP server, for this machine only. It answers from what it received and keeps it in
 * memory: a user id per device, the group and AB group computed from the device id, the remote
 * config read from a JSON file, events, Firebase ids, AF ids, conversion and DL data per user.
 * It prints one line for each thing it keeps.
 *
 * Start: java stubs/server/AnalyticsServer.java PORT CONFIG_JSON
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsServer {

    private final HttpServer http;
    private final Path configFile;
    private final Map<String, String> userIdsByDevice = new HashMap<>();
    private final Map<String, List<String>> kept = new HashMap<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        AnalyticsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + server.port());
    }

    public static AnalyticsServer start(int port, Path configFile) throws IOException {
        return new AnalyticsServer(port, configFile);
    }

    private AnalyticsServer(int port, Path configFile) throws IOException {
        this.configFile = configFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every line printed so far. */
    public List<String> lines() {
        return lines;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, List<String>> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = first(query, "token");
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/user": {
                String device = first(query, "deviceId");
                String userId = userIdsByDevice.computeIfAbsent(device, d -> "u" + (userIdsByDevice.size() + 1));
                String group = "g" + Math.floorMod(device.hashCode(), 4);
                String ab = device.hashCode() % 2 == 0 ? "A" : "B";
                print("user " + userId + " device=" + device + " customer=" + first(query, "customerId") + " group=" + group + " ab=" + ab);
                answer = "{\"userId\":\"" + userId + "\",\"groupId\":\"" + group + "\",\"ab\":\"" + ab + "\"}";
                break;
            }
            case "/config":
                print("config user=" + user);
                answer = Files.readString(configFile);
                break;
            case "/events":
                for (String event : body.getOrDefault("ev", List.of())) {
                    String[] f = event.split("\t", -1);
                    String value = new String(Base64.getDecoder().decode(f[4]), StandardCharsets.UTF_8);
                    keep(user, "event " + f[0] + "=" + value + " params=" + first(query, "params"));
                }
                answer = "{\"received\":" + body.getOrDefault("ev", List.of()).size() + "}";
                break;
            case "/firebase":
                answer = "{\"firebaseId\":\"" + keep(user, "firebaseId " + first(query, "firebaseId")) + "\"}";
                break;
            case "/afid":
                if (query.containsKey("afid")) {
                    answer = keep(user, "afid " + first(query, "afid"));
                } else {
                    answer = "afid unchanged";
                    print(answer + " user=" + user);
                }
                break;
            case "/conversion":
            case "/userdl":
                String kind = exchange.getRequestURI().getPath().substring(1);
                keep(user, kind + " " + first(query, "data"));
                answer = kind + " of " + user + ": " + String.join(", ", kept.get(user).stream()
                        .filter(l -> l.startsWith(kind + " ")).map(l -> l.substring(kind.length() + 1)).toList());
                break;
            default:
                answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps the line under its user and prints it; gives the line back. */
    private String keep(String user, String line) {
        kept.computeIfAbsent(user, u -> new ArrayList<>()).add(line);
        print(line + " user=" + user);
        return line;
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private static String first(Map<String, List<String>> params, String name) {
        return params.getOrDefault(name, List.of("")).get(0);
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return params;
    }
}
