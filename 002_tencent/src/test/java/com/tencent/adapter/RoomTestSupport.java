/*
 * Base for the adapter tests. Before each test it builds a TrtcRoomAdapter whose recorder turns
 * callbacks into strings in calls, then takes the engine behind it by reflection; after each test
 * it destroys the room and every remote engine. Tests join through params and join, add users with
 * remote, and wait with await and until, which pump the Robolectric main looper while SDK threads
 * run in real time. field reads private state anywhere up a class hierarchy, and wav writes silent
 * audio files for effect tests.
 */
package com.tencent.adapter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.impl.TRTCCloudImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Creates TrtcRoomAdapter as a caller does, with a delegate that records every callback as text,
 * and plays remote users with more in-process engines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomTestSupport {
    /**
     * Counts up with each test instance, so successive instances get room1, room2 and so on.
     */
    private static int rooms;
    protected final String roomName = "room" + (++rooms);
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected final TXILiveRoomDefine.TXILiveRoomConfig roomConfig = new TXILiveRoomDefine.TXILiveRoomConfig();
    protected TrtcRoomAdapter room;
    protected LiveRoomAdapter engine;
    private final List<TRTCCloudImpl> remotes = new ArrayList<>();

    @Before
    public void createRoom() {
        TXILiveRoomDefine.TXILiveConfig config = new TXILiveRoomDefine.TXILiveConfig();
        config.sdkAppId = 1400000001;
        config.userId = 1001;
        room = TrtcRoomAdapter.create(RuntimeEnvironment.getApplication(), config, new Recorder(calls));
        // liveRoom is private to the adapter; tests use it for state checks and for calling engine
        // events directly.
        engine = (LiveRoomAdapter) field(room, "liveRoom");
    }

    @After
    public void destroyRoom() {
        // The room goes first, then the remote engines the test added.
        room.destroy();
        for (TRTCCloudImpl remote : remotes) {
            remote.destroy();
        }
    }

    protected void join(int role) {
        room.joinRoom(params(role), roomConfig);
        await("onJoinRoomSuccess " + roomName);
    }

    /**
     * userId and sdkAppId match the config passed to create in createRoom.
     */
    protected OneSecAdapterParams params(int role) {
        OneSecAdapterParams params = new OneSecAdapterParams();
        params.userId = 1001;
        params.roomName = roomName;
        params.roomRole = role;
        params.sdkAppId = 1400000001;
        params.appId = 1250000000;
        params.bizId = 8888;
        params.userSig = "sig";
        return params;
    }

    protected TRTCAudioListener audioListener() {
        return (TRTCAudioListener) field(engine, "mAudioListener");
    }

    /** An engine playing user userId in roomName. */
    protected TRTCCloudImpl remote(long userId, String roomName, TRTCCloudListener listener, boolean muted) {
        TRTCCloudImpl remote = new TRTCCloudImpl(RuntimeEnvironment.getApplication());
        // Kept so destroyRoom can destroy it.
        remotes.add(remote);
        remote.setListener(listener);
        remote.muteLocalAudio(muted);
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.userId = String.valueOf(userId);
        // The remote finds the adapter's room by its name in strGroupId, with roomId left at -1.
        params.roomId = -1;
        params.businessInfo = "{\"strGroupId\":\"" + roomName + "\"}";
        remote.enterRoom(params, 1);
        new ExitWaiter(() -> { }).runAndWait((Handler) field(remote, "mSDKHandler"), 1000);
        return remote;
    }

    protected void await(String call) {
        // Matches a whole recorded line exactly, not a prefix.
        until(() -> calls.contains(call));
    }

    /** Runs the main looper until the condition holds, for 5 s of real time at most. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Each pass drains the main looper before testing the condition, so callbacks posted there
        // are seen. The 5 ms real sleep lets SDK threads make progress between passes.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(5);
        }
        fail("condition not met");
    }

    /** Advances the clock by ms in small steps, for the SDK thread's delayed work. */
    protected static void advance(long ms) {
        // Looper time moves 50 ms at a time, with a 2 ms real sleep after each tick so another
        // thread can react before the next one. ms is rounded up to a multiple of 50; for example,
        // 120 runs three steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(2);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    protected static Object field(Object target, String name) {
        // Searches the runtime class first, then its superclasses, so a field redeclared in a
        // subclass wins; the error at the end means no class in the chain declares name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A mono 16-bit PCM WAV file of ms at 8 kHz. */
    protected static String wav(long ms) throws IOException {
        File file = File.createTempFile("sound", ".wav");
        // 16 bytes per millisecond comes from 8000 mono samples per second at 2 bytes each; for
        // example, 100 ms gives 1600 data bytes in a 1644-byte file.
        int data = (int) (ms * 16);
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header holds the RIFF size (file length minus 8), a 16-byte fmt chunk
        // (format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte frames, 16 bits), then
        // the data size. The samples stay zero from allocate, so the sound is silent.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.getPath();
    }
}
