/*
 * Drives one engine through the room adapter and a second, bare engine in the same process, and
 * prints each delegate callback. The adapter joins room "demo" as user 1001. The second engine
 * enters the same room as user 2002 and sends a message. The adapter then plays a generated
 * half-second WAV and starts a CDN relay through a local live-interface server, and at the end
 * both engines leave and are destroyed. Between steps, run drains the main looper, where the
 * engine posts its listener callbacks, so output appears only after each run call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.adapter.OneSecAdapterParams;
import com.tencent.adapter.TXILiveRoomAudioDelegateAdapter;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.adapter.TrtcRoomAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.impl.TRTCCloudImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import liveinterface.LiveInterfaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of 002_tencent: a room with a remote user, a message, music and a CDN relay through the
 * live-interface stand-in, printing the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {
    /**
     * Advances the main looper's clock in 50 ms steps, so run(200) takes four steps; the 5 ms real
     * sleep in each step gives the engine's own SDK thread time to post its work before the next
     * drain.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Exception {
        TXILiveRoomDefine.TXILiveConfig config = new TXILiveRoomDefine.TXILiveConfig();
        config.sdkAppId = 1400000001;
        config.userId = 1001;
        TrtcRoomAdapter room = TrtcRoomAdapter.create(RuntimeEnvironment.getApplication(), config, new TXILiveRoomDelegateAdapter() {
            @Override public void onJoinRoomSuccess(String roomName) { System.out.println("joined " + roomName); }
            @Override public void onEvent(long userId, int code, String msg) { System.out.println("event " + code + " of " + userId + ": " + msg); }
            @Override public void onRoomBroadcasterIn(String roomName, long userId) { System.out.println("user " + userId + " came in"); }
            @Override public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] message) {
                System.out.println("message from " + userId + ": " + new String(message));
            }
            @Override public void onStartPublishCDNStream(int err, String errMsg) { System.out.println("CDN relay started: " + err + " " + errMsg); }
            @Override public void onQuitRoomSuccess(String roomName) { System.out.println("left " + roomName); }
        });
        room.setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
            @Override public void onMusicPlayBegin() { System.out.println("music begins"); }
            @Override public void onMusicPlayFinish() { System.out.println("music finished"); }
        });

        OneSecAdapterParams params = new OneSecAdapterParams();
        params.userId = 1001;
        params.roomName = "demo";
        params.roomRole = 1;
        params.sdkAppId = 1400000001;
        // Joining posts work to the SDK thread, and the join callback arrives only when run drains
        // the main looper.
        room.joinRoom(params, new TXILiveRoomDefine.TXILiveRoomConfig());
        run(200);

        TRTCCloudImpl remote = new TRTCCloudImpl(RuntimeEnvironment.getApplication());
        TRTCCloudDef.TRTCParams remoteParams = new TRTCCloudDef.TRTCParams();
        remoteParams.userId = "2002";
        // A roomId of -1 makes enterRoom read strGroupId from businessInfo, so this engine lands
        // in room "demo", the roomName given to joinRoom, and the two members see each other
        // enter.
        remoteParams.roomId = -1;
        remoteParams.businessInfo = "{\"strGroupId\":\"demo\"}";
        remote.enterRoom(remoteParams, 1);
        run(200);
        remote.sendCustomCmdMsg(1, "hello".getBytes(), true, true);
        run(200);

        File music = File.createTempFile("music", ".wav");
        // A 44-byte PCM header: mono, 8000 Hz, 16-bit, byte rate 16000, block align 2, then 8000
        // data bytes; wavDurationMs gives 8000 * 1000 / 16000 = 500 ms, so run(800) outlasts the
        // music.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(8000);
        try (FileOutputStream out = new FileOutputStream(music)) {
            out.write(wav.array());
        }
        room.playMusicWithUrl(music.getPath(), true, 1);
        run(800);

        // The relay URL is set as a system property before startPublishCDNStream, and the server
        // is stopped only after the relay step has had time to finish.
        LiveInterfaceServer server = new LiveInterfaceServer(0);
        System.setProperty("liveinterface.url", server.url());
        room.startPublishCDNStream("rtmp://cdn.example/live/demo");
        // A real-time wait, not a looper drain, so that the exchange with the local server can
        // finish before its result callback is drained.
        Thread.sleep(1000);
        run(100);
        server.stop();

        // The room is quit before the engines are destroyed, so the remote engine can still see
        // this member leave.
        room.quitRoom();
        run(200);
        remote.destroy();
        room.destroy();
    }
}
