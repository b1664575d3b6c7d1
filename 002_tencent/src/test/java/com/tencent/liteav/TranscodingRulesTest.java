/*
 * Tests the HTTP side of stream publishing and mixing in LiveTranscodingAdapter against a local
 * HttpServer. The server parses each request body as JSON into bodies and replies from the answers
 * queue. The adapter from adapter reports results through a listener that writes lines into
 * callbacks. Tests script the answers, call publish, unpublish, mix or cancel, and wait with
 * until. They then compare body fields, callback codes and messages, and the number of bodies,
 * which counts the retries.
 */
package com.tencent.liteav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.trtc.TRTCCloudDef;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request bodies, checks, answer mapping, retries and cancelling of LiveTranscodingAdapter and
 * LiveTranscodingHttpManager, against a server of this test that records bodies and gives scripted
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodingRulesTest {
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    /** Answers in turn; the last one is repeated. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // A body that is not JSON throws AssertionError inside the server's handler.
                bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // With answers A then B, the first request takes A and every later one gets B. A test
            // that clears answers must add one before the next request, or peek yields null.
            String answer = answers.size() > 1 ? answers.poll() : answers.peek();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The port is only known after start; stopServer clears the property again.
        System.setProperty("liveinterface.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // A default answer with code 0, which tests clear before scripting their own.
        answers.add("{\"code\":0}");
    }

    @After
    public void stopServer() {
        System.clearProperty("liveinterface.url");
        server.stop(0);
    }

    /**
     * Every adapter shares the app id, sdkAppId, signature, key, room1 and user 1001; only bizId
     * varies, and it changes how stream ids are built.
     */
    private LiveTranscodingAdapter adapter(int bizId) {
        LiveTranscodingAdapter adapter = new LiveTranscodingAdapter(1250000000, 1400000001, bizId, "sig", "key", "room1", "1001");
        adapter.setListener(new LiveTranscodingAdapter.TranscodingListener() {
            // Each callback gets its own word, so the expected strings show which one fired.
            @Override public void onStreamPublished(int code, String msg) { callbacks.add("published " + code + " " + msg); }
            @Override public void onStreamUnpublished(int code, String msg) { callbacks.add("unpublished " + code + " " + msg); }
            @Override public void onTranscodingUpdated(int code, String msg) { callbacks.add("mixed " + code + " " + msg); }
            @Override public void onCancelTranscoding(int code, String msg) { callbacks.add("mix cancelled " + code + " " + msg); }
        });
        return adapter;
    }

    /**
     * Each zOrder z adds user z in room1, with z also filling the numeric arguments. With no
     * arguments mixUsers is empty, which setLiveMixTranscoding rejects.
     */
    private static TRTCCloudDef.TRTCTranscodingConfig mix(int... zOrders) {
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.videoWidth = 720;
        config.videoHeight = 1280;
        config.videoBitrate = 1500;
        config.mixUsers = new ArrayList<>();
        for (int z : zOrders) {
            config.mixUsers.add(new TRTCCloudDef.TRTCMixUser("room1", "user" + z, z, z, 100, 100, z));
        }
        return config;
    }

    private static String md5(String text) throws Exception {
        // Sign 1 keeps the digest positive, and %032x restores leading zeros so the result is
        // always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about 10 s, before the final assert.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void requestBodiesCarryStreamIdsLayersAndDistinctEventIds() throws Exception {
        LiveTranscodingAdapter adapter = adapter(8888);
        adapter.addPublishStreamUrl("rtmp://cdn/live/a", false);
        // Each call waits for its callback, so the three requests reach the server in order.
        until(() -> callbacks.size() == 1);
        adapter.setLiveMixTranscoding(mix(3, 1, 2));
        until(() -> callbacks.size() == 2);
        adapter.cancelMixStream();
        until(() -> callbacks.size() == 3);

        // With bizId 8888 the stream id is the bizId, an underscore, and the MD5 of
        // room_user_main.
        String hostStream = "8888_" + md5("room1_1001_main");
        assertEquals(hostStream, bodies.get(0).getString("stream_id"));
        JSONObject mix = bodies.get(1);
        // The session id hashes the host stream id once more.
        assertEquals(md5(hostStream), mix.getString("session_id"));
        JSONObject output = mix.getJSONObject("output_param");
        assertEquals(1500, output.getInt("output_stream_bitrate"));
        // Of the output params, only the bitrate comes from the config; there is no gop key, and
        // the SEI is an empty JSON object.
        assertFalse(output.has("output_stream_gop"));
        assertEquals("{}", output.getString("output_sei"));
        // The mix was given zOrders 3, 1, 2, yet the inputs come back as canvas1 followed by
        // user1, user2, user3 on layers 2 to 4.
        JSONArray inputs = mix.getJSONArray("input_stream_list");
        assertEquals("canvas1", inputs.getJSONObject(0).getString("input_stream_id"));
        for (int layer = 2; layer <= 4; layer++) {
            JSONObject input = inputs.getJSONObject(layer - 1);
            assertEquals("8888_" + md5("room1_user" + (layer - 1) + "_main"), input.getString("input_stream_id"));
            assertEquals(layer, input.getJSONObject("layout_params").getInt("image_layer"));
        }
        // event_id goes up by one with every request, across publish, mix and cancel.
        int first = bodies.get(0).getInt("event_id");
        assertEquals(first + 1, mix.getInt("event_id"));
        assertEquals(first + 2, bodies.get(2).getInt("event_id"));

        adapter(35476).addPublishStreamUrl("rtmp://cdn/live/b", false);
        until(() -> bodies.size() == 4);
        // For this bizId the hashed text gains the sdkAppId prefix.
        assertEquals("35476_" + md5("1400000001_room1_1001_main"), bodies.get(3).getString("stream_id"));
    }

    @Test
    public void badUrlsAndEmptyMixesAreRejectedBeforeAnyRequest() {
        LiveTranscodingAdapter adapter = adapter(8888);
        // An http URL is refused at once with -1.
        assertEquals(-1, adapter.addPublishStreamUrl("http://cdn/live/a", false));
        assertEquals(-1, adapter.setLiveMixTranscoding(mix()));
        // Both refusals arrive through onTranscodingUpdated, even the URL one, and no body reaches
        // the server.
        assertEquals(List.of("mixed -201000 url is invalid. url = http://cdn/live/a",
                "mixed -301000 config or config.mixUser can't be null."), callbacks);
        assertTrue(bodies.isEmpty());
    }

    @Test
    public void answersMapToNegatedOffsetCodes() throws Exception {
        LiveTranscodingAdapter adapter = adapter(8888);
        answers.clear();
        // On cancel a nonzero code becomes -300000 minus the code, so 505 gives -300505, with
        // message as the text.
        answers.add("{\"code\":505,\"message\":\"no stream\"}");
        adapter.cancelMixStream();
        until(() -> callbacks.contains("mix cancelled -300505 no stream"));
        answers.clear();
        // With code 0 the ErrorCode field decides: 70001 on publish becomes -270001, that is
        // -200000 minus it, with ErrorInfo as the text.
        answers.add("{\"code\":0,\"ErrorCode\":70001,\"ErrorInfo\":\"bad sig\"}");
        adapter.addPublishStreamUrl("rtmp://cdn/live/a", false);
        until(() -> callbacks.contains("published -270001 bad sig"));
        answers.clear();
        // An answer that is not JSON gives -3324 on the mix and -3323 on unpublish, with the raw
        // answer appended. Four bodies in all shows neither is retried.
        answers.add("oops");
        adapter.setLiveMixTranscoding(mix(1));
        adapter.removePublishStreamUrl();
        until(() -> callbacks.contains("mixed -3324 服务器错误： oops") && callbacks.contains("unpublished -3323 服务器错误： oops"));
        assertEquals(4, bodies.size());
    }

    @Test
    public void retriesFollowTheCodeAndTheRequestType() throws Exception {
        LiveTranscodingAdapter adapter = adapter(8888);
        answers.clear();
        // ErrorCode 60008 on unpublish is retried once, then code 0 succeeds, making two bodies.
        answers.addAll(List.of("{\"code\":0,\"ErrorCode\":60008}", "{\"code\":0}"));
        adapter.removePublishStreamUrl();
        until(() -> callbacks.contains("unpublished 0 成功"));
        assertEquals(2, bodies.size());

        answers.clear();
        // For a mix, codes 505 and 3 are each retried, making three bodies; the same 505 on cancel
        // gets no retry and sends one body.
        answers.addAll(List.of("{\"code\":505}", "{\"code\":3}", "{\"code\":0}"));
        adapter.setLiveMixTranscoding(mix(1));
        until(() -> callbacks.contains("mixed 0 成功"));
        assertEquals(5, bodies.size());
        answers.clear();
        answers.add("{\"code\":505,\"message\":\"no stream\"}");
        adapter.cancelMixStream();
        until(() -> callbacks.contains("mix cancelled -300505 no stream"));
        assertEquals(6, bodies.size());

        answers.clear();
        // Code 1 is retried on publish but reported at once as -200001 on unpublish.
        answers.addAll(List.of("{\"code\":1}", "{\"code\":0}"));
        adapter.addPublishStreamUrl("rtmp://cdn/live/a", false);
        until(() -> callbacks.contains("published 0 成功"));
        assertEquals(8, bodies.size());
        answers.clear();
        answers.add("{\"code\":1,\"message\":\"no stream\"}");
        adapter.removePublishStreamUrl();
        until(() -> callbacks.contains("unpublished -200001 no stream"));
        assertEquals(9, bodies.size());
    }

    @Test
    public void aNewerRequestCancelsTheOneOfItsTypeWaitingToRetry() throws Exception {
        LiveTranscodingAdapter adapter = adapter(8888);
        answers.clear();
        // The first publish gets code 1, which would be retried; the second is sent meanwhile and
        // gets code 0.
        answers.addAll(List.of("{\"code\":1}", "{\"code\":0}"));
        adapter.addPublishStreamUrl("rtmp://cdn/live/first", false);
        until(() -> bodies.size() == 1);
        adapter.addPublishStreamUrl("rtmp://cdn/live/second", false);
        until(() -> callbacks.size() == 1);
        // The 300 ms wait leaves room for a retry of the first URL; none comes, only two bodies
        // exist, and the second carries the second URL.
        Thread.sleep(300);
        assertEquals(List.of("published 0 成功"), callbacks);
        assertEquals(2, bodies.size());
        assertEquals("rtmp://cdn/live/second", bodies.get(1).getString("dest_stream_url"));
    }
}
