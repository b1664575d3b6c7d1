// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the engine. Rooms are in-process: engines that enter the
// same room see each other join, leave, mute and send messages. Work runs on an SDK thread and
// listener callbacks on the main looper. Input that only a network or device gives (errors,
// statistics, first frames, captured audio...) enters through the listener, the audio listener and
// the protected hooks. Music and effects play PCM WAV files in time; CDN relay and cloud mix go
// through LiveTranscodingAdapter.
package com.tencent.trtc.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.adapter.TRTCAudioListener;
import com.tencent.liteav.LiveTranscodingAdapter;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.module.TXCStatus;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class TRTCCloudImpl extends TRTCCloud {
    private static final Map<String, List<TRTCCloudImpl>> rooms = new HashMap<>();
    private static final AtomicLong nextTinyId = new AtomicLong(1000);

    protected final Context mContext;
    protected final Handler mSDKHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected TRTCRoomInfo mRoomInfo = new TRTCRoomInfo();
    protected CaptureAndEnc mCaptureAndEnc;
    protected EncoderConfig mConfig = new EncoderConfig();
    protected LiveTranscodingAdapter mTranscodingAdapter;
    private int mTranscodingAppId;
    private int mTranscodingBizId;
    protected volatile String mStrRoomId = "";
    protected long mNativeRtcContext;
    protected int mAppScene;
    protected float mCacheTime;
    protected float mMinAutoAdjustCacheTime;
    protected float mMaxAutoAdjustCacheTime;

    private volatile TRTCCloudListener mListener;
    volatile TRTCAudioListener mAudioListener;
    private TRTCCloudDef.TRTCParams mParams = new TRTCCloudDef.TRTCParams();
    private final long mTinyId = nextTinyId.getAndIncrement();
    private volatile int mMixus;
    volatile boolean mAudioCapturing;
    volatile boolean mCustomVideoCapture;
    volatile int mAudioQuality;
    volatile int mAudioRoute;
    volatile TRTCCloudDef.TRTCVideoEncParam mVideoEncParam;
    volatile TRTCCloudDef.TRTCNetworkQosParam mQosParam;
    final Set<String> mMutedRemoteAudio = new HashSet<>();
    volatile boolean mMuteAllRemoteAudio;
    /** Video streams received, as "tinyId/streamType". */
    final Set<String> mDownStreams = new HashSet<>();

    private TRTCCloud.BGMNotify mBGMNotify;
    private long mBGMDuration;
    private long mBGMPosition;
    private long mBGMResumedAt;
    private boolean mBGMPlaying;
    volatile int mBGMVolume = 100;
    volatile int mMicVolume = 100;
    private final Runnable mBGMTick = new Runnable() {
        @Override
        public void run() {
            bgmTick();
        }
    };

    public TRTCCloudImpl(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread("TRTCSDKThread");
        thread.start();
        mSDKHandler = new Handler(thread.getLooper());
        mNativeRtcContext = mTinyId;
        mCaptureAndEnc = new CaptureAndEnc(this, mSDKHandler);
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    public void setAudioListener(TRTCAudioListener listener) {
        mAudioListener = listener;
    }

    protected void runOnSDKThread(Runnable runnable) {
        if (Looper.myLooper() == mSDKHandler.getLooper()) {
            runnable.run();
        } else {
            mSDKHandler.post(runnable);
        }
    }

    private interface Callback {
        void call(TRTCCloudListener listener);
    }

    private void notifyListener(final Callback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TRTCCloudListener listener = mListener;
                if (listener != null) {
                    callback.call(listener);
                }
            }
        });
    }

    protected void apiLog(String msg) {
        TXCLog.i("TRTCCloudImpl", msg);
    }

    public void enterRoom(final TRTCCloudDef.TRTCParams params, final int scene) {
        final long start = SystemClock.elapsedRealtime();
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                leaveRoom();
                mParams = params;
                mAppScene = scene;
                mRoomInfo.userId = params.userId;
                mRoomInfo.sdkAppId = params.sdkAppId;
                mTranscodingAdapter = null;
                String roomId = String.valueOf(params.roomId);
                if (params.roomId == -1) {
                    try {
                        roomId = new JSONObject(params.businessInfo).getString("strGroupId");
                    } catch (JSONException e) {
                        apiLog("enterRoom: no strGroupId in businessInfo " + params.businessInfo);
                    }
                }
                mStrRoomId = roomId;
                TXCStatus.a("18446744073709551615", 10001, 0, "in-process:" + roomId);
                List<TRTCCloudImpl> others;
                synchronized (rooms) {
                    List<TRTCCloudImpl> room = rooms.get(roomId);
                    if (room == null) {
                        room = new ArrayList<>();
                        rooms.put(roomId, room);
                    }
                    others = new ArrayList<>(room);
                    room.add(TRTCCloudImpl.this);
                }
                apiLog("enterRoom " + roomId + " as " + params.userId);
                notifyListener(new Callback() {
                    @Override
                    public void call(TRTCCloudListener listener) {
                        listener.onEnterRoom(SystemClock.elapsedRealtime() - start);
                    }
                });
                for (TRTCCloudImpl other : others) {
                    memberEnter(other);
                    other.memberEnter(TRTCCloudImpl.this);
                }
            }
        });
    }

    private void memberEnter(TRTCCloudImpl member) {
        final long tinyId = member.mTinyId;
        final String userId = member.mRoomInfo.userId;
        final int mixus = member.mMixus;
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                onMemberEnterInternal(tinyId, userId, 2, mixus);
            }
        });
    }

    protected void onMemberEnterInternal(long tinyid, final String userId, int streamType, int mixus) {
        TRTCRoomInfo.UserInfo user = new TRTCRoomInfo.UserInfo();
        user.tinyID = tinyid;
        user.strTinyID = String.valueOf(tinyid);
        user.userID = userId;
        user.streamType = streamType;
        user.mixus = mixus;
        applyRenderConfig(user.render);
        mRoomInfo.addUser(user);
        synchronized (mDownStreams) {
            mDownStreams.add(tinyid + "/" + streamType);
        }
        notifyListener(new Callback() {
            @Override
            public void call(TRTCCloudListener listener) {
                listener.onUserEnter(userId);
            }
        });
    }

    protected void applyRenderConfig(RenderAndDec render) {
        if (render != null) {
            render.cacheTime = mCacheTime;
            render.minCacheTime = mMinAutoAdjustCacheTime;
            render.maxCacheTime = mMaxAutoAdjustCacheTime;
        }
    }

    /** The members of this engine's room other than itself; it leaves the room when leave. */
    private List<TRTCCloudImpl> roomMates(boolean leave) {
        synchronized (rooms) {
            List<TRTCCloudImpl> room = rooms.get(mStrRoomId);
            if (room == null || !room.contains(this)) {
                return new ArrayList<>();
            }
            if (leave) {
                room.remove(this);
                if (room.isEmpty()) {
                    rooms.remove(mStrRoomId);
                }
                return new ArrayList<>(room);
            }
            List<TRTCCloudImpl> others = new ArrayList<>(room);
            others.remove(this);
            return others;
        }
    }

    /** Leaves the room, on the SDK thread: the others see this member go. */
    private void leaveRoom() {
        final String userId = mRoomInfo.userId;
        for (final TRTCCloudImpl other : roomMates(true)) {
            other.runOnSDKThread(new Runnable() {
                @Override
                public void run() {
                    TRTCRoomInfo.UserInfo user = other.mRoomInfo.removeUser(userId);
                    if (user != null) {
                        other.notifyListener(new Callback() {
                            @Override
                            public void call(TRTCCloudListener listener) {
                                listener.onUserExit(userId, 0);
                            }
                        });
                    }
                }
            });
        }
        mRoomInfo.clearUsers();
        synchronized (mDownStreams) {
            mDownStreams.clear();
        }
    }

    public void exitRoom() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                leaveRoom();
                mAudioCapturing = false;
                apiLog("exitRoom " + mStrRoomId);
                notifyListener(new Callback() {
                    @Override
                    public void call(TRTCCloudListener listener) {
                        listener.onExitRoom(0);
                    }
                });
            }
        });
    }

    public void destroy() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                leaveRoom();
                stopBGMNow();
                mCaptureAndEnc.l();
            }
        });
        mSDKHandler.getLooper().quitSafely();
    }

    private void setMixusBit(final int bit, final boolean set) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                final int old = mMixus;
                final int mixus = set ? old | bit : old & ~bit;
                mMixus = mixus;
                if (mixus == old) {
                    return;
                }
                final String userId = mRoomInfo.userId;
                for (final TRTCCloudImpl other : roomMates(false)) {
                    other.runOnSDKThread(new Runnable() {
                        @Override
                        public void run() {
                            other.checkUserState(userId, mixus, old);
                        }
                    });
                }
            }
        });
    }

    protected void checkUserState(String userId, int newMixus, int oldMixus) {
        TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(userId);
        if (user != null) {
            user.mixus = newMixus;
        }
    }

    public void muteLocalAudio(boolean mute) {
        setMixusBit(TRTCRoomInfo.MUTE_AUDIO, mute);
    }

    public void muteLocalVideo(boolean mute) {
        setMixusBit(TRTCRoomInfo.MUTE_MAIN_VIDEO, mute);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        synchronized (mMutedRemoteAudio) {
            if (mute) {
                mMutedRemoteAudio.add(userId);
            } else {
                mMutedRemoteAudio.remove(userId);
            }
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        mMuteAllRemoteAudio = mute;
    }

    /**
     * Only edits the mDownStreams set here; no stream is requested from or cancelled on a server,
     * unlike the real engine's native call.
     */
    protected void nativeCancelDownStream(long context, long tinyId, int streamType) {
        synchronized (mDownStreams) {
            mDownStreams.remove(tinyId + "/" + streamType);
        }
    }

    protected void nativeRequestDownStream(long context, long tinyId, int streamType) {
        synchronized (mDownStreams) {
            mDownStreams.add(tinyId + "/" + streamType);
        }
    }

    /**
     * Only logs here; no encoder is configured, whereas the real engine hands these settings to
     * its native layer.
     */
    protected void nativeSetVideoEncoderConfiguration(long context, int streamType, int width, int height, int fps, int bitrate, int scene) {
        apiLog("encoder " + width + "x" + height + " " + fps + " fps " + bitrate + " kbps");
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        mQosParam = param;
    }

    public void setVideoEncoderParam(final TRTCCloudDef.TRTCVideoEncParam param) {
        mVideoEncParam = param;
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                mConfig.h = param.videoFps;
                mConfig.c = param.videoBitrate;
            }
        });
    }

    /**
     * Only stored; no audio is encoded here, unlike the real engine.
     */
    public void setAudioEncQuality(int quality) {
        mAudioQuality = quality;
    }

    public void enableCustomVideoCapture(final boolean enable) {
        mCustomVideoCapture = enable;
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                mConfig.Q = enable ? 2 : 0;
            }
        });
    }

    /**
     * Only sets a flag; no microphone is opened here, unlike the real engine, which starts
     * capturing audio.
     */
    public void startLocalAudio() {
        mAudioCapturing = true;
    }

    public void stopLocalAudio() {
        mAudioCapturing = false;
    }

    /**
     * Only stored; no audio device is switched here, unlike the real engine.
     */
    public void setAudioRoute(int route) {
        mAudioRoute = route;
    }

    public void setRemoteViewFillMode(final String userId, final int mode) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(userId);
                if (user != null) {
                    user.render.setRenderMode(mode);
                }
            }
        });
    }

    public void stopRemoteView(final String userId) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(userId);
                if (user != null) {
                    user.render.setVideoRender(null);
                }
            }
        });
    }

    public void stopAllRemoteView() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                mRoomInfo.forEachUser(new TRTCRoomInfo.UserAction() {
                    @Override
                    public void accept(String userID, TRTCRoomInfo.UserInfo info) {
                        info.render.setVideoRender(null);
                    }
                });
            }
        });
    }

    /**
     * reliable and ordered are ignored, and every message arrives with seq 0 and is delivered at
     * once to each other member in this process, with no loss or reordering.
     */
    public boolean sendCustomCmdMsg(final int cmdID, final byte[] data, boolean reliable, boolean ordered) {
        final String userId = mRoomInfo.userId;
        return sendToRoomMates(new Callback() {
            @Override
            public void call(TRTCCloudListener listener) {
                listener.onRecvCustomCmdMsg(userId, cmdID, 0, data);
            }
        });
    }

    /** Hands a message to the listener of each other member; false when this engine is in no room. */
    private boolean sendToRoomMates(Callback message) {
        for (TRTCCloudImpl other : roomMates(false)) {
            other.notifyListener(message);
        }
        return inRoom();
    }

    private boolean inRoom() {
        synchronized (rooms) {
            List<TRTCCloudImpl> room = rooms.get(mStrRoomId);
            return room != null && room.contains(this);
        }
    }

    /**
     * repeatCount is ignored: each other member receives the data exactly once, with no video
     * frame to carry it.
     */
    public boolean sendSEIMsg(final byte[] data, int repeatCount) {
        final String userId = mRoomInfo.userId;
        return sendToRoomMates(new Callback() {
            @Override
            public void call(TRTCCloudListener listener) {
                listener.onRecvSEIMsg(userId, data);
            }
        });
    }

    /**
     * The result comes only from this process's room map; no server is asked, unlike the real
     * engine.
     */
    public void ConnectOtherRoom(final String param) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                String roomId = "";
                String userId = "";
                try {
                    JSONObject json = new JSONObject(param);
                    roomId = json.getString("strRoomId");
                    userId = json.getString("userId");
                } catch (JSONException e) {
                    apiLog("ConnectOtherRoom: bad param " + param);
                }
                int err = -102046;
                synchronized (rooms) {
                    List<TRTCCloudImpl> room = rooms.get(roomId);
                    if (room != null) {
                        err = -102044;
                        for (TRTCCloudImpl member : room) {
                            if (member.mRoomInfo.userId.equals(userId)) {
                                err = 0;
                            }
                        }
                    }
                }
                final int code = err;
                final String user = userId;
                notifyListener(new Callback() {
                    @Override
                    public void call(TRTCCloudListener listener) {
                        listener.onConnectOtherRoom(user, code, code == 0 ? "success" : "room or user not found");
                    }
                });
            }
        });
    }

    /**
     * Always reports success without checking whether any cross-room connection exists.
     */
    public void DisconnectOtherRoom() {
        notifyListener(new Callback() {
            @Override
            public void call(TRTCCloudListener listener) {
                listener.onDisConnectOtherRoom(0, "success");
            }
        });
    }

    protected void notifyEvent(String id, int event, Bundle param) {
        apiLog("event " + event + " of " + id);
    }

    protected void onVideoQosChanged(int lastErr, int width, int height, int fps, int bitrate, int reason, int level) {
        apiLog("video qos " + width + "x" + height + " " + fps + " fps " + bitrate + " kbps");
    }

    public void onEffectPlayFinish(int effectId) {
        apiLog("effect finished " + effectId);
    }

    public void onEffectPlayError(int effectId, int errorCode) {
        apiLog("effect error " + effectId + " " + errorCode);
    }

    /** Length of a PCM WAV file in ms; -1 when it is missing or not PCM WAV. */
    static long wavDurationMs(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[12];
            file.readFully(header);
            String riff = new String(header, StandardCharsets.US_ASCII);
            if (!riff.startsWith("RIFF") || !riff.endsWith("WAVE")) {
                return -1;
            }
            int byteRate = 0;
            byte[] chunk = new byte[16];
            while (true) {
                file.readFully(chunk, 0, 8);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("data")) {
                    return byteRate > 0 ? size * 1000 / byteRate : -1;
                }
                long next = file.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    file.readFully(chunk, 0, 16);
                    ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    if (fmt.getShort(0) != 1) {
                        return -1;
                    }
                    byteRate = fmt.getInt(8);
                }
                file.seek(next);
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Only PCM WAV files can be read here; any other file completes at once with -1, where the
     * real engine decodes common compressed formats such as MP3.
     */
    public void playBGM(final String path, final TRTCCloud.BGMNotify notify) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                stopBGMNow();
                long duration = path == null ? -1 : wavDurationMs(path);
                if (duration < 0) {
                    apiLog("playBGM: cannot read " + path);
                    notify.onBGMComplete(-1);
                    return;
                }
                mBGMNotify = notify;
                mBGMDuration = duration;
                mBGMPosition = 0;
                notify.onBGMStart(0);
                resumeBGMNow();
            }
        });
    }

    private void bgmTick() {
        long now = SystemClock.uptimeMillis();
        mBGMPosition = Math.min(mBGMDuration, mBGMPosition + now - mBGMResumedAt);
        mBGMResumedAt = now;
        TRTCCloud.BGMNotify notify = mBGMNotify;
        notify.onBGMProgress(mBGMPosition, mBGMDuration);
        if (mBGMPosition >= mBGMDuration) {
            mBGMNotify = null;
            mBGMPlaying = false;
            notify.onBGMComplete(0);
        } else {
            mSDKHandler.postDelayed(mBGMTick, Math.min(100, mBGMDuration - mBGMPosition));
        }
    }

    private void resumeBGMNow() {
        if (mBGMNotify != null && !mBGMPlaying) {
            mBGMPlaying = true;
            mBGMResumedAt = SystemClock.uptimeMillis();
            mSDKHandler.postDelayed(mBGMTick, Math.min(100, mBGMDuration - mBGMPosition));
        }
    }

    private void pauseBGMNow() {
        if (mBGMPlaying) {
            mSDKHandler.removeCallbacks(mBGMTick);
            mBGMPosition = Math.min(mBGMDuration, mBGMPosition + SystemClock.uptimeMillis() - mBGMResumedAt);
            mBGMPlaying = false;
        }
    }

    private void stopBGMNow() {
        pauseBGMNow();
        mBGMNotify = null;
    }

    public void pauseBGM() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                pauseBGMNow();
            }
        });
    }

    public void resumeBGM() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                resumeBGMNow();
            }
        });
    }

    public void stopBGM() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                stopBGMNow();
            }
        });
    }

    /** The length in ms of the file at path, or of the music playing when path is null. */
    public int getBGMDuration(String path) {
        return (int) (path == null ? mBGMDuration : wavDurationMs(path));
    }

    public int setBGMPosition(final int positionMs) {
        if (positionMs < 0 || positionMs > mBGMDuration) {
            return -1;
        }
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                boolean playing = mBGMPlaying;
                pauseBGMNow();
                mBGMPosition = positionMs;
                if (playing) {
                    resumeBGMNow();
                }
            }
        });
        return 0;
    }

    /**
     * Only stored; no music is mixed into any audio here, unlike the real engine.
     */
    public void setBGMVolume(int volume) {
        mBGMVolume = volume;
    }

    /**
     * Only stored; no microphone audio is mixed here.
     */
    public void setMicVolumeOnMixing(int volume) {
        mMicVolume = volume;
    }

    /**
     * A start keeps an adapter for its appId and bizId, and makes a new one when they change. A stop
     * uses the kept adapter, or one that is not kept when there is none.
     */
    private LiveTranscodingAdapter transcoding(int appId, int bizId, boolean start) {
        LiveTranscodingAdapter adapter = mTranscodingAdapter;
        if (adapter == null || start && (appId != mTranscodingAppId || bizId != mTranscodingBizId)) {
            adapter = new LiveTranscodingAdapter(appId, mRoomInfo.sdkAppId, bizId, mParams.userSig,
                    mParams.privateMapKey, mStrRoomId, mRoomInfo.userId);
            if (start) {
                mTranscodingAdapter = adapter;
                mTranscodingAppId = appId;
                mTranscodingBizId = bizId;
            }
            adapter.setListener(new LiveTranscodingAdapter.TranscodingListener() {
                @Override
                public void onStreamPublished(final int err, final String msg) {
                    notifyListener(new Callback() {
                        @Override
                        public void call(TRTCCloudListener listener) {
                            listener.onStartPublishCDNStream(err, msg);
                        }
                    });
                }

                @Override
                public void onStreamUnpublished(final int err, final String msg) {
                    notifyListener(new Callback() {
                        @Override
                        public void call(TRTCCloudListener listener) {
                            listener.onStopPublishCDNStream(err, msg);
                        }
                    });
                }

                @Override
                public void onTranscodingUpdated(final int err, final String msg) {
                    notifyListener(new Callback() {
                        @Override
                        public void call(TRTCCloudListener listener) {
                            listener.onStartCloudMixTranscoding(err, msg);
                        }
                    });
                }

                @Override
                public void onCancelTranscoding(final int err, final String msg) {
                    notifyListener(new Callback() {
                        @Override
                        public void call(TRTCCloudListener listener) {
                            listener.onStopCloudMixTranscoding(err, msg);
                        }
                    });
                }
            });
        }
        return adapter;
    }

    public void startPublishCDNStream(final TRTCCloudDef.TRTCPublishCDNParam param) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                transcoding(param.appId, param.bizId, true).addPublishStreamUrl(param.url, false);
            }
        });
    }

    public void stopPublishCDNStream() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                transcoding(0, 0, false).removePublishStreamUrl();
            }
        });
    }

    public void startCloudMixTranscoding(final TRTCCloudDef.TRTCTranscodingConfig config) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                transcoding(config.appId, config.bizId, true).setLiveMixTranscoding(config);
            }
        });
    }

    public void stopCloudMixTranscoding() {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                transcoding(0, 0, false).cancelMixStream();
            }
        });
    }
}
