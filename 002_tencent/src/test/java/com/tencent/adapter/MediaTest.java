/*
 * Exercises the room's media paths: custom video textures into the encoder, audio frames and
 * speaker volumes into the audio delegate, background music and sound effects. recordAudio
 * installs an audio delegate that appends one line of text per callback to audio. That list is a
 * CopyOnWriteArrayList, so callbacks can append from other threads while the test reads it. Engine
 * internals are read by field name through field(). until() polls a condition, while advance() and
 * sleep() let timed playback move on before the recorded lines are compared.
 */
package com.tencent.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;
import com.tencent.trtc.impl.EncoderConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class MediaTest extends RoomTestSupport {
    private final List<String> audio = new CopyOnWriteArrayList<>();

    @Before
    public void recordAudio() {
        room.setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
            @Override public void onRecordAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame f) { audio.add("record " + f.audioData.length); }
            @Override public void onPlayPcmData(long u, TXILiveRoomDefine.TXILiveRoomAudioFrame f) { audio.add("play " + u); }
            @Override public void onPlaybackAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame f) { audio.add("mixed"); }
            @Override public void onReportAudioVolumeIndicationOfSpeakers(List<TXIAudioVolumeInfo> volumes) {
                StringBuilder s = new StringBuilder("volumes");
                // Sorting by user id gives each report a fixed text whatever order the list
                // arrives in, such as "volumes 1001=100.0 2002=50.0".
                volumes.sort((x, y) -> Long.compare(x.userId, y.userId));
                for (TXIAudioVolumeInfo v : volumes) {
                    s.append(" ").append(v.userId).append("=").append(v.volume);
                }
                audio.add(s.toString());
            }
            @Override public void onMusicPlayBegin() { audio.add("begin"); }
            @Override public void onMusicPlayFinish() { audio.add("finish"); }
            @Override public void onMusicPlayError(int errCode) { audio.add("music error " + errCode); }
            @Override public void onEffectPlayFinish(int id) { audio.add("effect finish " + id); }
            @Override public void onEffectPlayError(int id, int errCode) { audio.add("effect error " + id + " " + errCode); }
        });
    }

    /**
     * Builds a frame of 960 bytes, that is 480 little-endian 16-bit samples all equal to level;
     * only data is filled in.
     */
    private static TRTCCloudDef.TRTCAudioFrame frame(short level) {
        TRTCCloudDef.TRTCAudioFrame frame = new TRTCCloudDef.TRTCAudioFrame();
        ByteBuffer data = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN);
        while (data.hasRemaining()) {
            data.putShort(level);
        }
        frame.data = data.array();
        return frame;
    }

    @Test
    public void customVideoTexturesReachTheEncoder() {
        // Custom mode 2 must be on the room config before joining so that texture input is
        // enabled.
        roomConfig.customModeType = 2;
        join(1);
        EncoderConfig config = (EncoderConfig) field(engine, "mConfig");
        until(() -> config.Q == 2 && config.s);
        // EGL needs native code, so plain objects stand for the caller's contexts.
        Object context = new Object();
        // With 1 as the second argument the call returns -2000 and nothing is encoded, while with
        // 0 it returns 0 and one frame reaches the encoder.
        assertEquals(-2000, room.sendCustomVideoTexture(1, 1, 640, 360, 0, false, context));
        assertEquals(0, room.sendCustomVideoTexture(1, 0, 640, 360, 0, false, context));
        Object encoder = field(engine, "mCaptureAndEnc");
        until(() -> (int) field(encoder, "encodedFrames") == 1 && config.a == 640 && config.b == 360);
        Object glThread = field(engine, "mGLThread");

        // Sending 1280 by 720 with 90 as the fifth argument, the test waits for the engine config
        // to show 720 and 1280; the same context object keeps the same mGLThread.
        room.sendCustomVideoTexture(2, 0, 1280, 720, 90, false, context);
        until(() -> (int) field(encoder, "encodedFrames") == 2 && config.a == 720 && config.b == 1280);
        assertSame(glThread, field(engine, "mGLThread"));
        Object other = new Object();
        // A different context object makes the engine replace mGLThread.
        room.sendCustomVideoTexture(3, 0, 1280, 720, 90, false, other);
        until(() -> (int) field(encoder, "encodedFrames") == 3);
        assertNotSame(glThread, field(engine, "mGLThread"));

        // After quitting and rejoining, textures with the last context are still accepted, and the
        // encoder object fetched earlier counts on from 3 to 4.
        room.quitRoom();
        await("onQuitRoomSuccess " + roomName);
        // calls is emptied so that lines from the first session cannot satisfy checks made after
        // the second join.
        calls.clear();
        join(1);
        assertEquals(0, room.sendCustomVideoTexture(4, 0, 1280, 720, 90, false, other));
        until(() -> (int) field(encoder, "encodedFrames") == 4);
    }

    @Test
    public void audioFramesAndVolumesReachTheAudioDelegate() {
        join(1);
        // Each engine audio hook maps to one delegate call: the captured frame to
        // onRecordAudioFrame with its 960 bytes, the frame before mixing to onPlayPcmData with the
        // user id "2002" turned into the number 2002, and the frame after mixing to
        // onPlaybackAudioFrame.
        audioListener().onCapturedAudioData(frame(Short.MAX_VALUE));
        audioListener().onPlayAudioDataBeforeMixing(frame((short) 16384), "2002");
        audioListener().onPlayAudioDataAfterMixing(frame((short) 0));
        assertEquals(List.of("record 960", "play 2002", "mixed"), audio);

        // Full-scale samples captured for the local user 1001 and samples of 16384 played for 2002
        // come out as volumes 100.0 and 50.0.
        room.setAudioVolumeIndication(100);
        until(() -> audio.contains("volumes 1001=100.0 2002=50.0"));
        // After more than a second with no new frames, the latest report is expected to name no
        // users and read just "volumes".
        sleep(1100);
        until(() -> audio.get(audio.size() - 1).equals("volumes"));

        // Clearing the audio delegate also clears the engine's audio listener. A statistics object
        // with an empty remote list still yields one onStatus, carrying 0 entries.
        room.setAudioDelegate(null);
        assertNull(audioListener());
        TRTCStatistics statistics = new TRTCStatistics();
        statistics.remoteArray = new java.util.ArrayList<>();
        room.onStatistics(statistics);
        assertTrue(calls.contains("onStatus " + roomName + " 0"));
    }

    @Test
    public void musicPlaysPausesSeeksAndReportsErrors() throws Exception {
        join(1);
        // wav(300) gives music whose getMusicDuration is 300.
        room.playMusicWithUrl(wav(300), true, 1);
        until(() -> audio.contains("begin"));
        assertEquals(300, room.getMusicDuration());
        advance(100);
        until(() -> room.getMusicCurrentPosition() >= 100);
        // While paused, advancing 500 must not finish the track; seeking to 250 and resuming
        // leaves 50 to play, so advancing 100 finishes it.
        room.pauseMusic();
        sleep(50);
        advance(500);
        assertFalse(audio.contains("finish"));
        assertEquals(0, room.setMusicPosition(250));
        assertTrue(room.resumeMusic());
        advance(100);
        until(() -> audio.contains("finish"));

        // Volumes from 0 to 1 are stored as whole percentages, so 0.8 becomes 80 and 0.5 becomes
        // 50.
        room.setMusicVolume(0.8f);
        room.setMicVolume(0.5f);
        assertEquals(80, field(engine, "mBGMVolume"));
        assertEquals(50, field(engine, "mMicVolume"));

        room.playMusicWithUrl(wav(300), false, 1);
        until(() -> Collections.frequency(audio, "begin") == 2);
        // stopMusic reports no finish, so the count stays at 1 even after advancing 400, more than
        // the 300 track.
        room.stopMusic();
        advance(400);
        assertEquals(1, Collections.frequency(audio, "finish"));
        room.playMusicWithUrl("/no/such.wav", false, 1);
        until(() -> audio.contains("music error 11202"));
    }

    @Test
    public void musicRepeatsCountPlaysAndNegativeLoops() throws Exception {
        join(1);
        String music = wav(100);
        // Across both calls the test expects three begins and a single finish. The loop advances
        // in steps of 100, at most 20 times, and stops as soon as finish appears.
        room.playMusicWithUrl(music, true, 0);
        room.playMusicWithUrl(music, true, 3);
        for (int i = 0; i < 20 && !audio.contains("finish"); i++) {
            advance(100);
        }
        assertEquals(List.of("begin", "begin", "begin", "finish"), audio);

        audio.clear();
        // A negative repeat loops without end: after advancing 1000 on a 100-long track there are
        // more than three begins and no finish.
        room.playMusicWithUrl(music, true, -1);
        advance(1000);
        assertTrue(Collections.frequency(audio, "begin") > 3);
        assertFalse(audio.contains("finish"));
    }

    @Test
    public void effectsPlayStopAndKeepTheirVolume() throws Exception {
        join(1);
        String effect = wav(200);
        // The 200-long effect is expected to finish once the clock has advanced 300.
        room.playEffectWithId(1, effect, true, false);
        advance(300);
        until(() -> audio.contains("effect finish 1"));

        // A missing effect file fails at once, since it is checked without waiting, with 11204; a
        // file that is not a wave fails later with -1.
        room.playEffectWithId(2, "/no/such.wav", false, false);
        assertTrue(audio.contains("effect error 2 11204"));
        File bad = File.createTempFile("bad", ".wav");
        Files.write(bad.toPath(), "not a wave".getBytes());
        room.playEffectWithId(3, bad.getPath(), false, false);
        until(() -> audio.contains("effect error 3 -1"));

        // Effects 4 and 5 loop. setVolumeOfEffect returns 0 while an effect plays and a negative
        // value once it has stopped, and that is how the stops are observed.
        room.playEffectWithId(4, effect, false, true);
        room.playEffectWithId(5, effect, false, true);
        assertEquals(0, room.setVolumeOfEffect(4, 0.3));
        room.stopEffectWithId(4);
        until(() -> room.setVolumeOfEffect(4, 0.3) < 0);
        assertEquals(0, room.setVolumeOfEffect(5, 0.3));
        room.stopAllEffect();
        until(() -> room.setVolumeOfEffect(5, 0.3) < 0);
        // setEffectsVolume keeps 0.6 as given, a double on the capture component, rather than
        // turning it into a percentage as the music and mic volumes are.
        assertEquals(0, room.setEffectsVolume(0.6));
        assertEquals(0.6, field(field(engine, "mCaptureAndEnc"), "effectsVolume"));
        // Looping effects that are stopped report no finish.
        assertFalse(audio.toString().contains("effect finish 4"));
    }
}
