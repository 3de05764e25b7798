// Stand-in for the identity service and the device cloud, which can't be had here: one small
// HTTP server on the JDK's com.sun.net.httpserver that keeps users, tokens, networks, devices and
// audio clips in memory and speaks the wire format the app's clients use. Tests start it in-process.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class StandInServer {
    /** Lifetime of the access tokens handed out from now on. */
    public volatile int tokenLifetimeSeconds = 3600;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, long[]> accessTokens = new HashMap<>(); // token -> {user id, expiry ms}
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Long> deviceTokens = new HashMap<>();
    private final Map<Long, List<JsonObject>> devices = new HashMap<>();
    private final List<byte[]> clips = new ArrayList<>();
    private long lastId = 1000;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, status(400));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account of that email (id, networkId, email, username, phone), or null. */
    public synchronized JsonObject user(String email) {
        return users.get(email);
    }

    /** The devices of that account's network, as the cloud keeps them. */
    public synchronized List<JsonObject> devicesOf(String email) {
        return devices.get(users.get(email).get("networkId").getAsLong());
    }

    /** Adds a device to that account's network, as the cloud's add does. */
    public synchronized JsonObject addDevice(String email, String label) {
        JsonObject device = new JsonObject();
        device.addProperty("label", label);
        return addDevice(devicesOf(email), device);
    }

    private JsonObject addDevice(List<JsonObject> network, JsonObject device) {
        device.addProperty("id", ++lastId);
        network.add(device);
        return device;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject body = ex.getRequestMethod().equals("POST")
                ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                : null;
        JsonObject user = userOf(ex);
        if (path.equals("/user/register")) {
            String email = body.get("email").getAsString();
            if (users.containsKey(email) || body.get("password").getAsString().isEmpty()) {
                send(ex, 409, status(409));
                return;
            }
            body.addProperty("id", ++lastId);
            body.addProperty("networkId", ++lastId);
            users.put(email, body);
            devices.put(lastId, new ArrayList<>());
            send(ex, 200, status(200));
        } else if (path.equals("/oauth/token")) {
            Long userId = null;
            if (body.get("grant_type").getAsString().equals("password")) {
                JsonObject account = users.get(body.get("email").getAsString());
                if (account != null && account.get("password").equals(body.get("password")))
                    userId = account.get("id").getAsLong();
            } else {
                userId = refreshTokens.remove(body.get("refresh_token").getAsString());
            }
            if (userId == null)
                send(ex, 401, status(401));
            else
                send(ex, 200, issueToken(userId, refreshTokens));
        } else if (path.startsWith("/baby/v1/audio/") && ex.getRequestMethod().equals("GET")) {
            int clip = Integer.parseInt(path.substring("/baby/v1/audio/".length()).replace(".wav", ""));
            sendBytes(ex, 200, "audio/wav", clips.get(clip));
        } else if (path.equals("/baby/v1/audio/config")) {
            if (!deviceTokens.containsKey(body.get("token").getAsString())) {
                send(ex, 401, status(401));
                return;
            }
            String text = body.get("ssid").getAsString() + "\n" + body.get("password").getAsString() + "\n"
                    + body.get("token").getAsString();
            clips.add(wav(text.getBytes(StandardCharsets.UTF_8)));
            JsonObject answer = status(200);
            answer.addProperty("data", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/baby/v1/audio/" + (clips.size() - 1) + ".wav");
            send(ex, 200, answer);
        } else if (user == null) {
            send(ex, 401, status(401));
        } else if (path.equals("/oauth/device")) {
            send(ex, 200, issueToken(user.get("id").getAsLong(), deviceTokens));
        } else if (path.equals("/user/info")) {
            JsonObject info = user.deepCopy();
            info.remove("password");
            send(ex, 200, info);
        } else if (path.equals("/user/network")) {
            JsonObject network = new JsonObject();
            network.add("id", user.get("networkId"));
            send(ex, 200, network);
        } else {
            cloud(ex, path, body, user.get("networkId").getAsLong());
        }
    }

    private void cloud(HttpExchange ex, String path, JsonObject body, long networkId) throws IOException {
        List<JsonObject> network = devices.get(networkId);
        JsonObject answer = status(200);
        if (path.equals("/baby/v1/device/list")
                && ex.getRequestURI().getQuery().equals("network_id=" + networkId)) {
            JsonArray data = new JsonArray();
            network.forEach(data::add);
            answer.add("data", data);
        } else if (path.equals("/baby/v1/device/add") && body.get("networkId").getAsLong() == networkId) {
            answer.add("data", addDevice(network, body));
        } else if (path.equals("/baby/v1/device/delete")
                && network.removeIf(d -> d.get("id").getAsLong() == body.get("id").getAsLong())) {
            answer.add("data", body);
        } else {
            send(ex, 404, status(404));
            return;
        }
        send(ex, 200, answer);
    }

    private JsonObject userOf(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null)
            return null;
        long[] token = accessTokens.get(authorization.replace("Bearer", "").trim());
        if (token == null || System.currentTimeMillis() >= token[1])
            return null;
        for (JsonObject account : users.values())
            if (account.get("id").getAsLong() == token[0])
                return account;
        return null;
    }

    private JsonObject issueToken(long userId, Map<String, Long> refreshStore) {
        JsonObject token = new JsonObject();
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new long[]{userId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L});
        refreshStore.put(refresh, userId);
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("expires_in", tokenLifetimeSeconds);
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A WAV clip of 8 kHz 8-bit mono: one 20 ms tone per byte, its pitch set by the byte. */
    private static byte[] wav(byte[] data) {
        int perByte = 160;
        byte[] samples = new byte[data.length * perByte];
        for (int i = 0; i < samples.length; i++) {
            double hz = 400 + 8 * (data[i / perByte] & 0xff);
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + samples.length, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, 8000, 4);
        writeLe(out, 8000, 4);
        writeLe(out, 1, 2);
        writeLe(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, samples.length, 4);
        out.writeBytes(samples);
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i));
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        sendBytes(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
