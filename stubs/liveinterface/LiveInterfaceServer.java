// Stand-in for the live-interface HTTP server that LiveTranscodingHttpManager posts CDN relay and
// cloud mix requests to (the engine maker's service, which can't be had here). It serves
// add_relay_stream_url, remove_relay_stream_url and set_live_mix_transcoding on a loopback port,
// checks each body's fields, keeps the relays by stream id and the mixes by session id, and answers
// {"code": 0 or an error, "message": ...}. Run alone: LiveInterfaceServer PORT.
package liveinterface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveInterfaceServer {
    public static final int BAD_BODY = 4001;
    public static final int NOT_FOUND = 4004;
    private static final String PATH = "/v3/liveinterface/";

    private final HttpServer server;
    /** Destination URL by stream id. */
    private final Map<String, String> relays = new HashMap<>();
    /** Output stream id by session id. */
    private final Map<String, String> mixes = new HashMap<>();

    public LiveInterfaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LiveInterfaceServer server = new LiveInterfaceServer(Integer.parseInt(args[0]));
        System.out.println("Serving; point the app at it with -Dliveinterface.url=" + server.url());
    }

    /** The base URL, for the liveinterface.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                answer = answer(name, new JSONObject(body));
            } catch (JSONException e) {
                answer = reply(BAD_BODY, "bad body: " + e.getMessage());
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request; null for an interface this server does not have. */
    private synchronized String answer(String name, JSONObject body) throws JSONException {
        if (!body.getString("interface").equals(name)) {
            return reply(BAD_BODY, "interface " + body.getString("interface") + " posted to " + name);
        }
        body.getLong("timestamp");
        body.getInt("event_id");
        body.getInt("appid");
        if (!body.getString("path").equals("live") || body.getString("domain").isEmpty()) {
            return reply(BAD_BODY, "bad path or domain");
        }
        switch (name) {
            case "add_relay_stream_url":
                String url = body.getString("dest_stream_url");
                new JSONObject(body.getString("ext_args")).getString("room_id");
                relays.put(body.getString("stream_id"), url);
                return reply(0, "relaying to " + url);
            case "remove_relay_stream_url":
                return relays.remove(body.getString("stream_id")) != null ? reply(0, "relay removed")
                        : reply(NOT_FOUND, "no relay of stream " + body.getString("stream_id"));
            case "set_live_mix_transcoding":
                String session = body.getString("session_id");
                String output = body.getJSONObject("output_param").getString("output_stream_id");
                JSONArray inputs = body.getJSONArray("input_stream_list");
                for (int i = 0; i < inputs.length(); i++) {
                    inputs.getJSONObject(i).getString("input_stream_id");
                    inputs.getJSONObject(i).getJSONObject("layout_params").getInt("image_layer");
                }
                if (inputs.length() == 1 && inputs.getJSONObject(0).getString("input_stream_id").equals(output)) {
                    return mixes.remove(session) != null ? reply(0, "mix cancelled")
                            : reply(NOT_FOUND, "no mix in session " + session);
                }
                if (inputs.length() < 2) {
                    return reply(BAD_BODY, "a mix needs the canvas and at least one stream");
                }
                mixes.put(session, output);
                return reply(0, "mixing into " + output);
            default:
                return null;
        }
    }

    private static String reply(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
