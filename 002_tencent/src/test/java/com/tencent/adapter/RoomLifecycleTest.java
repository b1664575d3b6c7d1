/*
 * Drives TrtcRoomAdapter through joining, quitting, role switches, error handling and effect
 * playback, using the room, engine and calls list that RoomTestSupport sets up for each test. Each
 * test acts on the adapter, then checks the text lines its delegates recorded, private engine
 * fields read by reflection, or the TXCDRApi events list. Results that arrive asynchronously are
 * waited for with until or await, and delayed SDK work is driven by advance.
 */
package com.tencent.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.liteav.basic.datareport.TXCDRApi;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;
import com.tencent.trtc.impl.TRTCRoomInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class RoomLifecycleTest extends RoomTestSupport {
    @Test
    public void createSharesOneInstanceAndDispatchesToEachDelegate() {
        List<String> second = new CopyOnWriteArrayList<>();
        Recorder secondDelegate = new Recorder(second);
        // While the adapter from createRoom is alive, create returns that same instance and adds
        // the new delegate to it, so both lists receive the join result below.
        assertSame(room, TrtcRoomAdapter.create(RuntimeEnvironment.getApplication(), null, secondDelegate));
        join(1);
        until(() -> second.contains("onJoinRoomSuccess " + roomName));

        // After removal only calls gets the reconnect warning, and second must not contain it.
        room.removeDelegate(secondDelegate);
        room.onTryToReconnect();
        assertTrue(calls.contains("onWarning 1001 12001 网络断开连接，正在重新进房"));
        assertFalse(second.toString().contains("12001"));

        // clearDelegate drops every delegate, including the recorder of calls, so the 2027 event
        // that onMicDidReady yields in StatusTest is absent here.
        room.clearDelegate();
        room.onMicDidReady();
        assertFalse(calls.toString().contains("2027"));

        // Only after destroy does create build a new adapter; assigning it to room lets
        // destroyRoom dispose of it after the test.
        room.destroy();
        TrtcRoomAdapter next = TrtcRoomAdapter.create(RuntimeEnvironment.getApplication(), null, null);
        assertNotSame(room, next);
        room = next;
    }

    @Test
    public void joinReportsSuccessAndEventsAndPublishesOnlyAsRole1() {
        // A role 2 join emits these events without starting audio capture, while the rejoin as
        // role 1 turns capture on.
        join(2);
        assertTrue(calls.containsAll(List.of("onEvent 1001 6602", "onEvent 1001 13001", "onEvent 1001 13013")));
        assertFalse((boolean) field(engine, "mAudioCapturing"));

        room.quitRoom();
        await("onQuitRoomSuccess " + roomName);
        // Without the clear, the old onJoinRoomSuccess line for the same room name would let the
        // second join's await pass at once.
        calls.clear();
        join(1);
        assertTrue((boolean) field(engine, "mAudioCapturing"));
    }

    @Test
    public void errorsFailTheJoinOnceBeforeItsOutcomeAndAreErrorsAfter() {
        room.joinRoom(params(2), roomConfig);
        room.onError(-100013, "no such", null);
        room.onError(-3316, "enter failed", null);
        room.onError(-101000, "enter failed again", null);
        // Three errors arrive before the join has an outcome, yet exactly one onJoinRoomFailed
        // with 11103 is expected; waiting for event 13001 makes sure all three were handled before
        // the check.
        until(() -> calls.contains("onEvent 1001 13001"));
        assertEquals(List.of("onJoinRoomFailed " + roomName + " 11103"), filter("onJoin"));

        // Once the join has failed, errors are expected as onError for user 0 with the raw code in
        // parentheses. -1314 becomes warning 12008, -99 produces nothing, and the earlier -101000
        // is the only pre-outcome error reported this way.
        room.onError(-3308, "timeout", null);
        room.onError(-1302, "mic", null);
        room.onError(-1314, "camera busy", null);
        room.onError(-99, "unmapped", null);
        assertEquals(List.of("onError 0 11102 enter failed again (-101000)", "onError 0 11100 timeout (-3308)", "onError 0 11004 mic (-1302)", "onWarning 0 12008 camera busy (-1314)"),
                filter("onError", "onWarning"));
    }

    @Test
    // Instrumented so that LiveRoomAdapter's System.currentTimeMillis follows the looper clock.
    @Config(instrumentedPackages = "com.tencent.adapter.LiveRoomAdapter")
    public void quitReportsSuccessReleasesRendersAndSendsQualityReport() {
        join(2);
        TRTCStatistics statistics = new TRTCStatistics();
        statistics.remoteArray = new ArrayList<>();
        room.onStatistics(statistics);
        // Snapshot of the event count, so that only reports made by the quit are searched.
        int reports = TXCDRApi.events.size();

        room.quitRoom();
        await("onQuitRoomSuccess " + roomName);
        // Quitting empties remoteRenders and adds an event starting 20006 0 for a session that had
        // no remote users.
        assertTrue(((Map<?, ?>) field(room, "remoteRenders")).isEmpty());
        assertTrue(TXCDRApi.events.subList(reports, TXCDRApi.events.size()).stream().anyMatch(e -> e.startsWith("20006 0 ")));

        calls.clear();
        join(1);
        remote(2002, roomName, null, false);
        await("onRoomBroadcasterIn 2002");
        ((TRTCRoomInfo) field(engine, "mRoomInfo")).getUser("2002").render.audioBlockCount = 3;
        statistics.remoteArray.add(new TRTCStatistics.TRTCRemoteStatistics());
        statistics.remoteArray.get(0).userId = "2002";
        room.onStatistics(statistics);
        // 5100 ms runs as 102 steps of 50 ms of looper time.
        advance(5100);
        room.onStatistics(statistics);
        reports = TXCDRApi.events.size();
        room.quitRoom();
        await("onQuitRoomSuccess " + roomName);
        assertTrue(TXCDRApi.events.subList(reports, TXCDRApi.events.size()).stream().anyMatch(e -> e.startsWith("20007 1 ")));
    }

    @Test
    public void switchRoleStartsAndStopsTheLocalStream() {
        join(2);
        // The role change callback is already recorded when switchRole returns, but capture starts
        // and stops asynchronously, so it is polled.
        room.switchRole(1);
        assertTrue(calls.contains("onRoomRoleChanged 2 1"));
        until(() -> (boolean) field(engine, "mAudioCapturing"));

        room.switchRole(2);
        assertTrue(calls.contains("onRoomRoleChanged 1 2"));
        until(() -> !(boolean) field(engine, "mAudioCapturing"));
    }

    @Test
    public void effectsQueuedDuringRoleSwitchPlayOnFirstCapturedAudio() throws Exception {
        List<String> audio = new CopyOnWriteArrayList<>();
        // Records effect completions; any finish before the captured frame would break the isEmpty
        // check.
        room.setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
            @Override
            public void onEffectPlayFinish(int effectId) {
                audio.add("finish " + effectId);
            }
        });
        join(2);
        room.switchRole(1);
        String effect = wav(100);
        // Both effects are queued right after the switch to role 1. Setting the volume of queued
        // effect 8 still returns 0, while stopping 7 makes a later setVolumeOfEffect(7) return -1.
        room.playEffectWithId(7, effect, true, false);
        room.playEffectWithId(8, effect, true, true);
        assertEquals(0, room.setVolumeOfEffect(8, 0.5));
        room.stopEffectWithId(7);
        // 300 ms of looper time without captured audio must produce no finish callbacks.
        advance(300);
        assertTrue(audio.isEmpty());

        TRTCCloudDef.TRTCAudioFrame frame = new TRTCCloudDef.TRTCAudioFrame();
        frame.data = new byte[960];
        // Handing one 960-byte captured frame to the audio listener is what lets effect 8 show up
        // in effectVolumes at 0.5.
        audioListener().onCapturedAudioData(frame);
        until(() -> effectVolume(8) == 0.5);
        assertEquals(-1, room.setVolumeOfEffect(7, 0.5));
    }

    private double effectVolume(int id) {
        // Reads effectVolumes from the capture module; an id missing from the map gives -1.
        Double volume = ((Map<?, Double>) field(field(engine, "mCaptureAndEnc"), "effectVolumes")).get(id);
        return volume == null ? -1 : volume;
    }

    /**
     * Keeps the order of calls, and a call matching two prefixes would be added twice.
     */
    private List<String> filter(String... prefixes) {
        List<String> out = new ArrayList<>();
        for (String call : calls) {
            for (String prefix : prefixes) {
                if (call.startsWith(prefix)) {
                    out.add(call);
                }
            }
        }
        return out;
    }
}
