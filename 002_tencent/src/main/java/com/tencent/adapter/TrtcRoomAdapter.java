/*
 * Adapts a room API onto a TRTC engine wrapped by LiveRoomAdapter: app calls become engine
 * parameters, and engine callbacks arrive on this object as the TRTCCloudListener, get mapped to
 * delegate codes and go out through a DelegateDispatcher and a separate audio delegate. One shared
 * instance is built by create and cleared by destroy, and joinRoom must run before calls that read
 * roomConfig, such as switchRole and setCustomVideoParam. Shared state is split across three
 * locks: audioLock for the audio delegate and the per-user audio frames, remoteLock for remote
 * SurfaceView bindings, and effectLock for effects queued while switching to role 1. Captured
 * audio frames feed the periodic volume report and also release the queued effects, and the BGM
 * callback replays music until its repeat count runs out.
 */
package com.tencent.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.iliveroom.impl.DelegateDispatcher;
import com.tencent.liteav.basic.datareport.TXCDRApi;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.module.TXCStatus;
import com.tencent.rtmp.TXLog;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as liveRoom's listener in the constructor, so the engine's room, user, message, CDN
 * and cross-room callbacks land in the overrides below; the RoomApi methods are implemented on top
 * of the same liveRoom.
 */
public class TrtcRoomAdapter extends TRTCCloudListener implements RoomApi {
    private final static String TAG = "TRTCAdapter";

    /**
     * Shared instance, read and written under the class monitor in create and destroy. Once
     * destroy sets it to null, surfaceDestroyed callbacks that are still registered stop unbinding
     * renders through the engine.
     */
    private static TrtcRoomAdapter instance = null;

    /**
     * Fans every room event out to all delegates added through create or addDelegate; created in
     * the constructor and not reassigned afterwards.
     */
    private DelegateDispatcher          delegate;

    private LiveRoomAdapter             liveRoom;
    /**
     * Room name from joinRoom; passed with most delegate events and with the data reports.
     */
    private String                      roomName = "";
    /**
     * Local user id from joinRoom; used as the source id for local events such as camera ready,
     * mic ready and reconnect warnings.
     */
    private Long                        userId   = 0L;
    /**
     * Current role: 1 starts local capture in joinRoom and switchRole, and any other value stops
     * it. switchRole hands the old value to the delegate before overwriting it.
     */
    private int                         roomRole = 2;
    /**
     * Set once the join outcome has been delivered, by onEnterRoom on success or by onError on
     * failure, and cleared again by joinRoom. While it is false, mapped errors count as a failed
     * join rather than as plain errors, and whichever outcome comes second is not delivered.
     */
    private boolean                     joinReported = false;

    /**
     * Copied from the join params. sdkAppId is narrowed to int for reports and engine params;
     * bizId and appId go into the CDN publishing and mix transcoding configs.
     */
    private long                        sdkAppId = 0;
    private int                         bizId;
    private int                         appId;

    /**
     * Posts to the main looper: the replay of queued effects, cross-room connect and disconnect,
     * and the one-second cross-room retry.
     */
    private Handler                     mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Context object passed to the last sendCustomVideoTexture call; a different object on the
     * same thread restarts custom capture.
     */
    private Object                      eglContext = null;
    /**
     * Thread id of the last sendCustomVideoTexture call; -1 means capture has not started since
     * construction or the last quitRoom.
     */
    private long                        eglThreadId = -1;
    /**
     * Turns 16-bit samples into the number that the volume task divides by 10.
     */
    private VolumeMeter                 volumeMeter;
    /**
     * Current periodic volume report; cancelled and replaced on each setAudioVolumeIndication.
     */
    private TimerTask                   volumeTask;
    /**
     * Runs volumeTask. destroy cancels it and sets it to null, after which
     * setAudioVolumeIndication schedules nothing.
     */
    private Timer                       timer = new Timer();

    // 播放伴奏
    private TRTCCloud.BGMNotify          bgmNotify;
    /**
     * Arguments of the current music request, kept so onBGMComplete can replay it. repeatCount
     * counts the plays left, and musicPublish is reapplied by switchRole.
     */
    private String                      musicPath;
    private int                         repeatCount;
    private boolean                     musicPublish;

    /**
     * Room config from joinRoom; read for the custom capture mode, the encoder settings and the
     * remote fill mode.
     */
    private TXILiveRoomDefine.TXILiveRoomConfig   roomConfig;
    /**
     * Engine config from create; its userId is the key under which locally captured frames are
     * stored in audioFrames.
     */
    private TXILiveRoomDefine.TXILiveConfig       config;
    /**
     * Receives audio frames and music and effect events; read and written only under audioLock.
     */
    private TXILiveRoomAudioDelegateAdapter       audioDelegate;
    /**
     * Encoder settings built by startLocalStream and reused by setCustomVideoParam to change only
     * the bitrate; null until a local stream has started.
     */
    private TRTCCloudDef.TRTCVideoEncParam        videoEncParam;

    /**
     * Latest audio frame per user, with the wall-clock millisecond it arrived, guarded by
     * audioLock. Local capture goes under config.userId and remote playback under the parsed user
     * id, or 0 when the id does not parse. The volume task drops entries older than 1000 ms.
     */
    private HashMap<Long, Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long>> audioFrames = new HashMap<>();
    private final Object audioLock = new Object();

    /**
     * Last progress and duration from the BGM callback; getMusicCurrentPosition returns
     * musicPosition without asking the engine.
     */
    private long musicPosition;
    private long musicTotal;

    /**
     * Binds one remote user to a SurfaceView and the SurfaceHolder callback registered on it.
     * releaseRemoteRender removes the callback and clears both fields, leaving only userId.
     */
    private class RemoteRenderHolder {
        public long userId;
        public SurfaceView surfaceView;
        public SurfaceHolder.Callback callback;
    }

    /**
     * Guards remoteRenders, which holds at most one binding per remote user id: storing a new
     * binding replaces and releases the previous one.
     */
    private final Object        remoteLock = new Object();
    private Map<Long, RemoteRenderHolder> remoteRenders;
    /**
     * Whether effects are sent to the room; set by each direct playEffectWithId and reapplied when
     * switchRole moves to role 1.
     */
    private boolean             effectPublish;

    // 切换角色期间缓存音效信息，等到采集到音频数据时再播放
    private AtomicBoolean roleSwitching = new AtomicBoolean(false);
    /**
     * Effects requested while roleSwitching is set, in request order, guarded by effectLock. After
     * the first captured audio frame they are played and the list is emptied on the main thread.
     */
    private List<PendingEffect> pendingEffects;
    private final Object         effectLock = new Object();

    /**
     * Arguments of a deferred playEffectWithId plus a volume that setVolumeOfEffect can change
     * before playback; the default 1.0 is applied when nothing changed it.
     */
    private class PendingEffect {
        public int     effectId;
        public String   path;
        public boolean loop;
        public boolean publish;
        public double  volume = 1.0;
    }

    /**
     * Last mute values set by the app. Switching to a role other than 1 forces both mutes on in
     * the engine, so switchRole to 1 reapplies these stored values.
     */
    private boolean localVideoMuted;
    private boolean localAudioMuted;

    /**
     * Builds the instance on the first call with the given context and config; later calls ignore
     * both and only add the delegate. The config is logged only when it is non-null, but the
     * constructor stores it either way.
     */
    public static TrtcRoomAdapter create(Context appContext, TXILiveRoomDefine.TXILiveConfig config, TXILiveRoomDelegateAdapter delegate) {
        synchronized (TrtcRoomAdapter.class) {
            if (null != config) {
                TXCLog.i(TAG, "create, sdkAppId = " + config.sdkAppId + ", userId = " + config.userId + ", delegate = " + delegate);
            }
            if (null == instance) {
                TXCLog.i(TAG, "create: new OneSecTRTCAdapter.");
                instance = new TrtcRoomAdapter(appContext, config);
            } else {
                TXCLog.i(TAG, "create: use old OneSecTRTCAdapter");
            }

            instance.addDelegate(delegate);
        }
        return instance;
    }

    /**
     * Creates the engine wrapper and registers this as its listener, then installs a room
     * callback. That callback sends status, notifications and mute changes to the delegates and
     * effect results to the audio delegate.
     */
    private TrtcRoomAdapter(Context appContext,TXILiveRoomDefine.TXILiveConfig config) {
        liveRoom = new LiveRoomAdapter(appContext);
        liveRoom.setListener(this);

        this.config = config;
        volumeMeter = new VolumeMeter();
        remoteRenders = new HashMap<>();
        pendingEffects = new ArrayList<>();
        delegate = new DelegateDispatcher();

        liveRoom.setRoomCallback(new LiveRoomAdapter.RoomCallback() {
            @Override
            public void onStatusUpdate(ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> infos) {
                if (delegate != null) {
                    delegate.onStatus(roomName, infos);
                }
            }

            @Override
            public void onNotify(long userId, int code, String description) {
                if (delegate != null) {
                    delegate.onEvent(userId, code, description);
                }
            }

            @Override
            public void onRemoteVideoMuteChanged(String userId, boolean mute) {
                try {
                    if (delegate != null) {
                        delegate.onRoomVideoMuted(roomName, Long.parseLong(userId), mute);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRemoteAudioMuteChanged(String userId, boolean mute) {
                try {
                    if (delegate != null) {
                        delegate.onRoomAudioMuted(roomName, Long.parseLong(userId), mute);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onEffectPlayError(int effectId, int errCode) {
                synchronized (audioLock) {
                    if (audioDelegate != null) {
                        audioDelegate.onEffectPlayError(effectId, errCode);
                    }
                }
            }

            @Override
            public void onEffectPlayFinished(int effectId) {
                synchronized (audioLock) {
                    if (audioDelegate != null) {
                        audioDelegate.onEffectPlayFinish(effectId);
                    }
                }
            }
        });
    }

    /**
     * Adds to the dispatcher; create also calls this, once per create call.
     */
    public void addDelegate(TXILiveRoomDelegateAdapter delegate) {
        this.delegate.addDelegate(delegate);
    }

    /**
     * Clears the shared instance first so the next create builds a new adapter, then drops the
     * delegates, destroys the engine wrapper and stops the volume timer.
     */
    public void destroy() {
        synchronized (TrtcRoomAdapter.class) {
            instance = null;
        }
        delegate.clearDelegates();

        liveRoom.destroy();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static engine setting; it applies to the engine as a whole, not only to this adapter.
     */
    public void setLogPath(String path) {
        TRTCCloud.setLogDirPath(path);
    }

    public void removeDelegate(TXILiveRoomDelegateAdapter delegate) {
        this.delegate.removeDelegate(delegate);
    }

    public void clearDelegate() {
        this.delegate.clearDelegates();
    }

    /**
     * Stores the delegate under audioLock, then installs or removes the engine audio listener.
     * With null, no engine frames reach this adapter, so audioFrames stops being refreshed and
     * captured frames no longer release queued effects.
     */
    public void setAudioDelegate(TXILiveRoomAudioDelegateAdapter delegate) {
        synchronized (audioLock) {
            this.audioDelegate = delegate;
        }
        if (delegate == null) {
            liveRoom.setAudioListener(null);
        } else {
            liveRoom.setAudioListener(new TRTCAudioListener() {
                @Override
                public void onCapturedAudioData(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {
                    // The first captured frame after switchRole to 1 ends the switch. Clearing the
                    // flag here means only one replay is posted, and the replay runs on the main
                    // thread rather than on the audio thread.
                    if (pendingEffects.size() != 0 && roleSwitching.get()) {
                        roleSwitching.set(false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because stopAllEffect or
                                // stopEffectWithId may have emptied the queue after the post.
                                if (pendingEffects.size() != 0) {
                                    synchronized (effectLock) {
                                        // Iterate over a copy because the calls inside re-enter
                                        // effectLock on this thread (the lock is reentrant) and
                                        // may touch pendingEffects.
                                        // The queue is emptied first, so setVolumeOfEffect
                                        // reaches the playing effect, not the queued entry.
                                        List<PendingEffect> effects = new ArrayList<PendingEffect>(pendingEffects);
                                        pendingEffects.clear();
                                        for (PendingEffect effect : effects) {
                                            playEffectWithId(effect.effectId, effect.path, effect.publish, effect.loop);
                                            setVolumeOfEffect(effect.effectId, effect.volume);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Each captured frame replaces the stored local entry. The frame holds the
                    // engine's data array itself, not a copy, and the volume task reads that array
                    // later.
                    synchronized (audioLock) {
                        TXILiveRoomDefine.TXILiveRoomAudioFrame frame = new TXILiveRoomDefine.TXILiveRoomAudioFrame();
                        frame.audioData = trtcAudioFrame.data;
                        frame.timestamp = trtcAudioFrame.timestamp;
                        frame.audioSampleRate = trtcAudioFrame.sampleRate;
                        frame.audioChannels = trtcAudioFrame.channel;
                        Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long> frameTime = Pair.create(frame, System.currentTimeMillis());
                        audioFrames.put(config.userId, frameTime);
                        if (audioDelegate != null) {
                            audioDelegate.onRecordAudioFrame(frame);
                        }
                    }
                }

                @Override
                public void onPlayAudioDataBeforeMixing(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame, String s) {
                    synchronized (audioLock) {
                        TXILiveRoomDefine.TXILiveRoomAudioFrame frame = new TXILiveRoomDefine.TXILiveRoomAudioFrame();
                        frame.audioData = trtcAudioFrame.data;
                        frame.timestamp = trtcAudioFrame.timestamp;
                        frame.audioSampleRate = trtcAudioFrame.sampleRate;
                        frame.audioChannels = trtcAudioFrame.channel;

                        // Remote frames carry the user id as a string; if it does not parse, the
                        // frame is stored and reported under id 0.
                        long userId = 0;
                        try {
                            userId = Long.parseLong(s);
                        } catch (Exception e) {

                        }
                        Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long> frameTime = Pair.create(frame, System.currentTimeMillis());
                        audioFrames.put(userId, frameTime);
                        if (audioDelegate != null) {
                            audioDelegate.onPlayPcmData(userId, frame);
                        }
                    }
                }

                @Override
                public void onPlayAudioDataAfterMixing(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {
                    // The mixed playback frame goes only to the delegate and is never stored, so
                    // it does not appear in volume reports.
                    synchronized (audioLock) {
                        TXILiveRoomDefine.TXILiveRoomAudioFrame frame = new TXILiveRoomDefine.TXILiveRoomAudioFrame();
                        frame.audioData = trtcAudioFrame.data;
                        frame.timestamp = trtcAudioFrame.timestamp;
                        frame.audioSampleRate = trtcAudioFrame.sampleRate;
                        frame.audioChannels = trtcAudioFrame.channel;
                        if (audioDelegate != null) {
                            audioDelegate.onPlaybackAudioFrame(frame);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores identity and role, starts local capture first when the role is 1, applies QoS and
     * cache mode, then enters the room. A JSONException only prints a trace, so businessInfo keeps
     * only the keys added before it.
     */
    public void joinRoom(final OneSecAdapterParams params, TXILiveRoomDefine.TXILiveRoomConfig config) {
        joinReported = false;

        userId = params.userId;
        roomConfig = config;
        roomName = params.roomName;
        roomRole = params.roomRole;
        this.bizId = params.bizId;
        this.appId = params.appId;
        this.sdkAppId = params.sdkAppId;

        // Starting before enterRoom means the encoder and local audio are already configured when
        // the room is joined.
        if (params.roomRole == 1) {
            startLocalStream(config);
        }

        // The numeric user id is sent as a string, and sdkAppId is narrowed to int.
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = (int) params.sdkAppId;
        trtcParams.privateMapKey = new String(params.privateMapKey);
        trtcParams.userSig = params.userSig;
        trtcParams.userId = String.valueOf(params.userId);
        TRTCCloudDef.TRTCNetworkQosParam param = new TRTCCloudDef.TRTCNetworkQosParam();
        param.preference = 2;
        param.controlMode = 0;

        liveRoom.setNetworkQosParam(param);

        // roomId填-1，房间由businessInfo里的strGroupId指定
        trtcParams.roomId = -1;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("strGroupId", params.roomName);
            jsonObject.put("Role", 0);

            // For any sdkAppId other than this one, Str_uc_params carrying pure_audio_push_mod is
            // added; this id gets only strGroupId and Role.
            if (params.sdkAppId != 1400154900) {
                JSONObject jsonUCParam = new JSONObject();
                jsonUCParam.put("pure_audio_push_mod",1);
                jsonObject.put("Str_uc_params",jsonUCParam);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        trtcParams.businessInfo = jsonObject.toString();

        // Cache mode follows the role here and again on every switchRole.
        liveRoom.setCacheMode(params.roomRole);
        liveRoom.enterRoom(trtcParams, 1);
    }

    /**
     * Reads roomConfig first, so joinRoom must have run. Only the bitrate is applied: it is
     * written into the encoder settings from startLocalStream and resent, and nothing happens
     * while videoEncParam is still null.
     */
    public void setCustomVideoParam(TXILiveRoomDefine.TXILiveSize videoSize, int videoBitrate) {
        if (!roomConfig.autoSampleBufferSize && videoSize != null) {

        }

        if (videoEncParam != null) {
            videoEncParam.videoBitrate = videoBitrate;
            if (liveRoom != null) {
                liveRoom.setVideoEncoderParam(videoEncParam);
            }
        }
    }

    /**
     * Configures the sender from the room config: custom capture and encoding when customModeType
     * is 2, then audio quality, then a new encoder param set with the config's fps and bitrate,
     * and last starts local audio. Each call builds a new videoEncParam, so an earlier
     * setCustomVideoParam bitrate is replaced.
     */
    private void startLocalStream(TXILiveRoomDefine.TXILiveRoomConfig config) {
       if (config.customModeType == 2) {
            liveRoom.enableCustomVideoCapture(true);
            liveRoom.setEncodeEnabled(true);
        }

        liveRoom.setAudioEncQuality(config.audioEncQuality);

        videoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoEncParam.videoResolution = 56;
        videoEncParam.videoFps = config.videoFps;
        videoEncParam.videoBitrate = config.videoBitrate;
        videoEncParam.videoResolutionMode = 1;

        liveRoom.setVideoEncoderParam(videoEncParam);
        liveRoom.startLocalAudio();
    }

    /**
     * Turns off custom capture, encoding and local audio whatever customModeType was at start.
     */
    private void stopLocalStream() {
        liveRoom.setEncodeEnabled(false);
        liveRoom.enableCustomVideoCapture(false);
        liveRoom.stopLocalAudio();
    }

    /**
     * Custom capture and music are stopped before leaving the room; effects are stopped after
     * exiting. eglThreadId goes back to -1, so the next custom texture starts capture again.
     */
    public void quitRoom() {
        liveRoom.setCustomVideoCapture(false, null);
        eglThreadId = -1;
        liveRoom.stopBGM();

        liveRoom.exitRoom();
        liveRoom.stopAllEffects();

        // Every remote binding is released and the map emptied, so the next startRemoteRender
        // starts with no holders.
        synchronized (remoteLock) {
            for (RemoteRenderHolder holder : remoteRenders.values()) {
                releaseRemoteRender(holder);
            }
            remoteRenders.clear();
        }
    }

    /**
     * Role 1 restarts local streaming and reapplies the stored mute, music publish and effect
     * publish settings. It then sets roleSwitching, so effects requested before the first captured
     * frame are queued. Any other role mutes audio and video and stops capture. The delegate gets
     * the old and the new role before roomRole changes.
     */
    public void switchRole(int role) {
        if (role == 1) {
            startLocalStream(roomConfig);
            liveRoom.muteLocalAudio(localAudioMuted);

            liveRoom.muteLocalVideo(localVideoMuted);

            liveRoom.setBGMLocalOnly(!musicPublish);
            liveRoom.setEffectsPublished(effectPublish);

            liveRoom.startLocalAudio();

            roleSwitching.set(true);
        } else {
            // Both mutes are forced on here without touching the stored flags, so the app's
            // choices survive the next switch to role 1.
            liveRoom.muteLocalAudio(true);
            liveRoom.muteLocalVideo(true);

            liveRoom.enableCustomVideoCapture(false);
            stopLocalStream();
        }

        if (delegate != null) {
            delegate.onRoomRoleChanged(roomName, roomRole, role);
        }
        roomRole = role;
        liveRoom.setCacheMode(roomRole);
    }

    /**
     * Unregisters the holder's SurfaceHolder callback and clears its view and callback. A null
     * holder, as returned by a put that replaced nothing, is ignored. The holder stays in
     * remoteRenders, and the engine render is not touched here.
     */
    private void releaseRemoteRender(RemoteRenderHolder holder) {
        if (null != holder) {
            SurfaceView surfaceView = holder.surfaceView;
            SurfaceHolder.Callback callback  = holder.callback;
            if (null != surfaceView) {
                SurfaceHolder sHolder = surfaceView.getHolder();
                if (null != sHolder && null != callback) {
                    sHolder.removeCallback(callback);
                }
            }

            holder.surfaceView = null;
            holder.callback = null;
        }
    }

    /**
     * 开始某个远端渲染
     */
    public void startRemoteRender(final long userId, final SurfaceView surfaceView) {
        // A null view unbinds the user from the engine and releases its holder, which stays in the
        // map. A non-null view first unbinds the user, then on the view's thread detaches any
        // other user bound to the same view, renders at once if the surface is valid, and
        // registers a callback that rebinds on surfaceCreated.
        TXCLog.i(TAG, "startRemoteRender: surfaceView " + surfaceView);
        if (surfaceView == null) {
            if (liveRoom != null) {
                liveRoom.startRemoteRender(String.valueOf(userId), null);
                synchronized (remoteLock) {
                    RemoteRenderHolder holder = remoteRenders.get(userId);
                    if (null != holder) {
                        releaseRemoteRender(holder);
                    } else {
                        TXCLog.e(TAG, "startRemoteRender userId = " + userId + " container is null! something maybe error!");
                    }
                }
            }
        } else {
            // 同一个SurfaceView被重复绑定时，先解绑之前的用户
            liveRoom.startRemoteRender(String.valueOf(userId), null);
            // surfaceView.post runs the rest on the view's UI thread, where its size and surface
            // validity are read.
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (remoteLock) {
                        // Only the first holder found on this view is detached; its user is
                        // unbound from the engine before its callback is removed.
                        for (RemoteRenderHolder holder : remoteRenders.values()) {
                            if (holder.surfaceView == surfaceView) {
                                liveRoom.startRemoteRender(String.valueOf(holder.userId), null);
                                releaseRemoteRender(holder);
                                TXCLog.e(TAG, "Something maybe error! SurfaceView " + surfaceView + " is rebind with new userId = " + userId + ", old userId = " + holder.userId);
                                break;
                            }
                        }
                    }

                    SurfaceHolder holder = surfaceView.getHolder();
                    if (null != holder) {
                        // When the surface is not valid yet, only the callback is registered, and
                        // rendering starts from surfaceCreated.
                        if (holder.getSurface().isValid()) {
                            liveRoom.startRemoteRender(String.valueOf(userId), holder.getSurface());
                            liveRoom.setRemoteVideoRenderSize(String.valueOf(userId), surfaceView.getWidth(), surfaceView.getHeight());
                            TXILiveRoomDefine.TXILiveRoomConfig config = roomConfig;
                            if (null != config) {
                                // renderMode 0 selects fill mode 0, and every other value selects
                                // fill mode 1; the callback below uses the same rule.
                                if (config.renderMode == 0) {
                                    liveRoom.setRemoteViewFillMode(String.valueOf(userId), 0);
                                } else {
                                    liveRoom.setRemoteViewFillMode(String.valueOf(userId), 1);
                                }
                            }
                        }

                        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                TXCLog.i(TAG, "surfaceCreated userId = " + userId);
                                if (null != liveRoom && null != surfaceView && surfaceHolder.getSurface().isValid()) {
                                    liveRoom.startRemoteRender(String.valueOf(userId), surfaceHolder.getSurface());
                                    liveRoom.setRemoteVideoRenderSize(String.valueOf(userId), surfaceView.getWidth(), surfaceView.getHeight());
                                    TXILiveRoomDefine.TXILiveRoomConfig config = roomConfig;
                                    if (null != config) {
                                        if (config.renderMode == 0) {
                                            liveRoom.setRemoteViewFillMode(String.valueOf(userId), 0);
                                        } else {
                                            liveRoom.setRemoteViewFillMode(String.valueOf(userId), 1);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                                // Only the render size is updated on a change; the surface binding
                                // made on creation is kept.
                                TXCLog.i(TAG, "onSurfaceChang userId = " + userId + " width = " + width + " height = " + height);
                                if (null != liveRoom && null != surfaceView && surfaceHolder.getSurface().isValid()) {
                                    TXCLog.i(TAG, "onSurfaceChang userId = " + userId + " getSurface width = " + surfaceView.getWidth() + " height = " + surfaceView.getHeight());
                                    liveRoom.setRemoteVideoRenderSize(String.valueOf(userId), surfaceView.getWidth(), surfaceView.getHeight());
                                }
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                TXCLog.i(TAG, "surfaceDestroyed userId = " + userId);
                                // After destroy clears instance, a late surfaceDestroyed leaves
                                // the engine alone.
                                if (null != liveRoom && null != TrtcRoomAdapter.instance) {
                                    liveRoom.startRemoteRender(String.valueOf(userId), null);
                                }
                            }
                        };
                        // The callback is attached before the holder is stored, so the release of
                        // a replaced holder only removes that holder's own callback.
                        surfaceView.getHolder().addCallback(callback);
                        synchronized (remoteLock) {
                            RemoteRenderHolder h = new RemoteRenderHolder();
                            h.userId = userId;
                            h.surfaceView = surfaceView;
                            h.callback = callback;
                            // Keyed by user id. The callback stays registered on the holder until
                            // releaseRemoteRender removes it; a holder this one replaces is released.
                            releaseRemoteRender(remoteRenders.put(userId, h));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the size straight to the engine; the stored binding is not consulted.
     */
    public void setSurfaceSize(long userId, int width, int height) {
        liveRoom.setRemoteVideoRenderSize(String.valueOf(userId),width, height);
    }

    /**
     * 停止某个远端渲染
     */
    public void stopRemoteRender(long userId) {
        // Removes and releases the holder, then stops the engine view even when no holder existed.
        synchronized (remoteLock) {
            RemoteRenderHolder holder = remoteRenders.remove(userId);
            if (null != holder) {
                releaseRemoteRender(holder);
            } else {
                TXCLog.e(TAG, "stopRemoteRender userId = " + userId + " container is null! something maybe error!");
            }
        }
        liveRoom.stopRemoteView(String.valueOf(userId));
    }

    public void muteLocalVideo(boolean mute) {
        // Stored so switchRole to 1 can restore it.
        localVideoMuted = mute;
        liveRoom.muteLocalVideo(mute);
    }

    public void muteRemoteVideo(long userId, boolean bMut) {
        liveRoom.muteRemoteVideo(userId, bMut);
    }

    /**
     * Only users whose holder still has a view are muted; users never rendered or already released
     * keep their state. By contrast, muteAllRemoteAudio goes to the engine in one call.
     */
    public void muteAllRemoteVideo(boolean bMut) {
        synchronized (remoteLock) {
            for (RemoteRenderHolder holder : remoteRenders.values()) {
                if (holder.surfaceView != null) {
                    liveRoom.muteRemoteVideo(holder.userId, bMut);
                }
            }
        }
    }

    public void muteRemoteAudio(long userId, boolean bMut) {
        liveRoom.muteRemoteAudio(String.valueOf(userId), bMut);
    }

    public void muteAllRemoteAudio(boolean bMut) {
        liveRoom.muteAllRemoteAudio(bMut);
    }

    public void muteLocalAudio(boolean bMute) {
        // Stored so switchRole to 1 can restore it.
        localAudioMuted = bMute;
        liveRoom.muteLocalAudio(bMute);
    }

    /**
     * Pause and resume act only on background music, not on effects or streams.
     */
    public void pause() {
        liveRoom.pauseBGM();
    }

    public void resume() {
        liveRoom.resumeBGM();
    }

    /**
     * Only texture format 0 is accepted; anything else returns -2000 and pushes nothing. Custom
     * capture is restarted whenever the calling thread or the context object changes. On the first
     * call, and the first after quitRoom, eglThreadId is -1, which never equals a thread id, so
     * capture is always started then.
     */
    public int sendCustomVideoTexture(int textureId, int textureFormat, int width, int height, int rotate, boolean need_resize, Object eglContext) {
        if (textureFormat != 0) {
            return -2000;
        }

        boolean renewEglctx = false;
        // Example: the first call on thread 42 with context A finds -1, which is not 42, and
        // starts capture with A. A second call on 42 with A pushes without restarting. A call on
        // 42 with B stops capture and restarts it with B.
        if (this.eglThreadId == Thread.currentThread().getId()) {
            if (eglContext != this.eglContext) {
                renewEglctx = true;
            }
        } else {
            // eglcontext的线程变化，这只renew eglcontext
            renewEglctx = true;
            TXCLog.i(TAG, "live-room eglcontext's thread change!");
        }

        if (renewEglctx) {
            // Capture is stopped before the new context is stored, so the restart below uses the
            // new context.
            liveRoom.setCustomVideoCapture(false, null);
        }

        this.eglContext = eglContext;
        this.eglThreadId = Thread.currentThread().getId();

        // With a null context, a renewal still stops capture, and 1000 is returned without pushing
        // a frame. Otherwise the result of the engine's pushVideoFrame is returned.
        int returnCode = 1000;
        if (this.eglContext != null) {
            if (renewEglctx) {
                liveRoom.setCustomVideoCapture(true, this.eglContext);
            }

            TRTCCloudDef.TRTCVideoFrame videoFrame = new TRTCCloudDef.TRTCVideoFrame();
            videoFrame.pixelFormat = 2;
            videoFrame.textureId = textureId;
            videoFrame.width = width;
            videoFrame.height = height;
            videoFrame.rotation = rotate;
            returnCode = liveRoom.pushVideoFrame(videoFrame, need_resize, null);
        }
        return returnCode;
    }


    /**
     * Cancels any earlier report; intervals of at least 100 ms then schedule a new one that first
     * runs at once. An interval below 100 only cancels.
     */
    public void setAudioVolumeIndication(int interval) {
        if (volumeTask != null) {
            volumeTask.cancel();
        }

        if (interval >= 100) {
            volumeTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs under audioLock so the frames cannot change while they are measured;
                    // nothing is reported while audioDelegate is null.
                    synchronized (audioLock) {
                        if (audioDelegate == null) {
                            return;
                        }

                        List<TXIAudioVolumeInfo> infos = new ArrayList<>();
                        Iterator<Map.Entry<Long, Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long>>> iterator = audioFrames.entrySet().iterator();
                        long now = System.currentTimeMillis();
                        while (iterator.hasNext()) {
                            Map.Entry<Long, Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long>> entry = iterator.next();
                            Pair<TXILiveRoomDefine.TXILiveRoomAudioFrame, Long> pair = entry.getValue();
                            if (now - pair.second < 1000) {
                                // Samples are read as little-endian 16-bit values, so a 1920-byte
                                // frame gives 960 samples; an odd trailing byte is ignored.
                                short[] volumes = new short[pair.first.audioData.length / 2];
                                ByteBuffer.wrap(pair.first.audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(volumes);
                                int volume = volumeMeter.calculateVolume(volumes, volumes.length);
                                TXIAudioVolumeInfo info = new TXIAudioVolumeInfo();
                                info.userId = entry.getKey();
                                // The meter result is divided by 10, so 450 is reported as 45.0.
                                info.volume = volume / 10.0F;
                                infos.add(info);
                            } else {
                                iterator.remove();
                            }
                        }
                        // The list is delivered even when empty, which happens when no user sent
                        // audio in the last second.
                        audioDelegate.onReportAudioVolumeIndicationOfSpeakers(infos);
                    }
                }
            };

            // After destroy, timer is null, so the task is built but never scheduled.
            if (timer != null) {
                timer.schedule(volumeTask, 0, interval);
            }
        } else {
            TXCLog.w(TAG, "setAudioVolumeIndication, interval < 100, onReportAudioVolumeIndicationOfSpeakers will not callback");
        }
    }

    public void stopAllRemoteRender() {
        liveRoom.stopAllRemoteView();
    }

    @Override
    public void setAudioMode(int audioMode) {
        liveRoom.setAudioRoute(audioMode);
    }

    /**
     * A repeat of 0 stores the arguments and returns without playing; a negative repeat becomes
     * Integer.MAX_VALUE plays. The notify object is built once and reused.
     */
    @Override
    public void playMusicWithUrl(final String musicPath, final boolean publish, int repeat) {
        repeatCount = repeat;
        musicPublish = publish;
        this.musicPath = musicPath;

        if (repeatCount == 0) {
            TXCLog.w(TAG, "playMusicWithUrl, repeat is 0, ignore!");
            return;
        } else if (repeatCount < 0) {
            repeatCount = Integer.MAX_VALUE;
        }

        if (null == bgmNotify) {
            bgmNotify = new TRTCCloud.BGMNotify() {
                @Override
                public void onBGMStart(int errCode) {
                    synchronized (audioLock) {
                        if (audioDelegate != null) {
                            audioDelegate.onMusicPlayBegin();
                        }
                    }
                }

                // Progress is cached for getMusicCurrentPosition and not forwarded to any
                // delegate.
                @Override
                public void onBGMProgress(long progressMs, long durationMs) {
                    musicPosition = progressMs;
                    musicTotal = durationMs;
                }

                @Override
                public void onBGMComplete(int result) {
                    // A non-zero result ends playback: it is mapped, reported once, and not
                    // replayed.
                    if (result != 0) {
                        final int errCode = mapBgmError(result);
                        TXCLog.e("OneSecILiveAdapter", "onMusicPlayError, errCode = "  + errCode);
                        synchronized (audioLock) {
                            if (audioDelegate != null) {
                                audioDelegate.onMusicPlayError(errCode);
                            }
                        }
                        return;
                    }
                    // Example: repeat 3 plays with repeatCount at 3, then 2, then 1; the third
                    // completion brings it to 0, and onMusicPlayFinish fires.
                    --repeatCount;
                    if (repeatCount > 0) {
                        playMusicWithUrl(TrtcRoomAdapter.this.musicPath, musicPublish, repeatCount);
                    } else {
                        TXCLog.d("OneSecILiveAdapter", "onMusicPlayFinish");
                        synchronized (audioLock) {
                            if (audioDelegate != null) {
                                audioDelegate.onMusicPlayFinish();
                            }
                        }
                    }
                }
            };
        }

        // Applied on every play, including the replays started from onBGMComplete.
        liveRoom.setBGMLocalOnly(!musicPublish);
        liveRoom.playBGM(musicPath, bgmNotify);
    }

    /**
     * Codes -1 through -4 all become 11202; any other code is returned unchanged.
     */
    private int mapBgmError(int error) {
        if (error == -1) {
            error = 11202;
        } else if (error == -2) {
            error = 11202;
        } else if (error == -3) {
            error = 11202;
        } else if (error == -4) {
            error = 11202;
        }
        return error;
    }

    public int getMusicDuration() {
        // Asks the engine for the duration; returns 0 only when liveRoom is null.
        if (liveRoom == null) return 0;
        return liveRoom.getBGMDuration(null);
    }

    public long getMusicCurrentPosition() {
        return musicPosition;
    }

    public int setMusicPosition(int pts) {
        return liveRoom.setBGMPosition(pts);
    }

    /**
     * Clears the stored path, then stops playback.
     */
    public void stopMusic() {
        musicPath = null;
        liveRoom.stopBGM();
    }

    public void pauseMusic() {
        liveRoom.pauseBGM();
    }

    public boolean resumeMusic() {
        liveRoom.resumeBGM();
        return true;
    }

    public void setMusicVolume(float volume) {
        // Scaled by 100 and truncated, so 0.5 becomes 50 and 0.999 becomes 99; setMicVolume below
        // does the same.
        int vol = (int)(volume * 100);
        liveRoom.setBGMVolume(vol);
    }

    public void setMicVolume(float volume) {
        int vol = (int)(volume * 100);
        liveRoom.setMicVolumeOnMixing(vol);
    }

    @Override
    public void playEffectWithId(int musicID, String path, boolean publish, boolean loop) {
        if (roleSwitching.get()) {
            TXCLog.i(TAG, "playEffectWithId: switching role, cache effect, wait to play~");
            synchronized (effectLock) {
                PendingEffect pendingEffect = new PendingEffect();
                pendingEffect.effectId = musicID;
                pendingEffect.path = path;
                pendingEffect.loop = loop;
                pendingEffect.publish = publish;
                pendingEffects.add(pendingEffect);
            }
        } else {
            TXCLog.i(TAG, "playEffectWithId, effectId = " + musicID + ", path = " + path + ", loop = " + loop);
            effectPublish = publish;
            liveRoom.setEffectsPublished(effectPublish);
            boolean bPlayEffectSuc = liveRoom.playEffect(musicID, path, loop);
            synchronized (audioLock) {
                if (!bPlayEffectSuc && audioDelegate != null) {
                    TXCLog.e(TAG, "playEffectWithId, invalid effect file");
                    audioDelegate.onEffectPlayError(musicID, 11204);
                }
            }
        }
    }

    /**
     * Removes the first queued effect with this id, if there is one, and always asks the engine to
     * stop it as well, since it may already be playing.
     */
    public void stopEffectWithId(int musicID) {
        PendingEffect effect = null;

        if (pendingEffects.size() != 0) {
            synchronized (effectLock) {
                do {
                    if (pendingEffects.size() == 0) {
                        break;
                    }

                    for (PendingEffect e : pendingEffects) {
                        if (e.effectId == musicID) {
                            effect = e;
                            break;
                        }
                    }
                } while (false);

                if (effect != null) {
                    pendingEffects.remove(effect);
                }
            }
        }

        liveRoom.stopEffect(musicID);
    }

    /**
     * Empties the queue so no deferred effect starts later, then stops every engine effect.
     */
    public void stopAllEffect() {
        if (pendingEffects.size() != 0) {
            synchronized (effectLock) {
                pendingEffects.clear();
            }
        }
        liveRoom.stopAllEffects();
    }

    public int setEffectsVolume(double volume) {
        // The volume goes to the engine unscaled, unlike music and mic volume, which are
        // multiplied by 100.
        return liveRoom.setAllEffectsVolume(volume);
    }

    /**
     * A queued effect with this id takes the volume, and 0 is returned without calling the engine;
     * only the first match is updated. Otherwise the engine's result is returned, negative when
     * the effect is unknown.
     */
    public int setVolumeOfEffect(int musicID, double volume) {
        do {
            if (pendingEffects.size() != 0) {
                synchronized (effectLock) {
                    if (pendingEffects.size() == 0) {
                        break;
                    }

                    for (PendingEffect e : pendingEffects) {
                        if (e.effectId == musicID) {
                            e.volume = volume;
                            return 0;
                        }
                    }
                }
            }
        } while (false);

        int ret = liveRoom.setEffectVolume(musicID, volume);
        if (ret < 0) {
            TXCLog.e(TAG, "setVolumeOfEffect, this effect id not exits!");
        }
        return ret;
    }

    // 发送自定义消息
    public boolean sendStreamMessage(int seq, byte[] data, boolean reliable, boolean ordered) {
        // The engine's result is returned unchanged.
        return liveRoom.sendCustomCmdMsg(seq, data, reliable, ordered);
    }

    /**
     * 通过SEI发送自定义数据
     */
    public boolean sendMessageEx(byte[] data) {
        return liveRoom.sendSEIMsg(data, 1);
    }

    /**
     * 启动旁路直播
     *
     * @param url 流url
     */
    public void startPublishCDNStream(String url) {
        // Uses appId and bizId from the last joinRoom, which are both 0 before any join;
        // transcoding is always enabled.
        if (liveRoom != null) {
            TRTCCloudDef.TRTCPublishCDNParam param = new TRTCCloudDef.TRTCPublishCDNParam();
            param.appId = appId;
            param.bizId = bizId;
            param.enableTranscoding = true;
            param.url = url;
            liveRoom.startPublishCDNStream(param);
        }
    }

    /**
     * 停止旁路直播
     */
    public void stopPublishCDNStream() {
        if (liveRoom != null) {
            liveRoom.stopPublishCDNStream();
        }
    }

    /**
     * 旁路混流
     *
     * @param config 旁路直播流
     */
    public void setMixTranscodingConfig(TXILiveRoomDefine.TXILiveRoomTranscodingConfig config) {
        // Copies the caller's layout and encoding fields into the engine config with mode 1 and
        // the stored appId and bizId. User ids become strings, null entries are skipped, and a
        // null mixUsers list sends an empty list.
        if (liveRoom != null) {
            TRTCCloudDef.TRTCTranscodingConfig trtcTranscodingConfig = new TRTCCloudDef.TRTCTranscodingConfig();
            trtcTranscodingConfig.appId = appId;
            trtcTranscodingConfig.bizId = bizId;
            trtcTranscodingConfig.backgroundPicUrl = config.backgroundPicUrl;
            trtcTranscodingConfig.mode = 1;
            trtcTranscodingConfig.videoWidth = config.videoWidth;
            trtcTranscodingConfig.videoHeight = config.videoHeight;
            trtcTranscodingConfig.videoBitrate = config.videoBitrate;
            trtcTranscodingConfig.videoFramerate = config.videoFramerate;
            trtcTranscodingConfig.videoGOP = config.videoGOP;
            trtcTranscodingConfig.audioSampleRate = config.audioSampleRate;
            trtcTranscodingConfig.audioBitrate = config.audioBitrate;
            trtcTranscodingConfig.audioChannels = config.audioChannels;
            trtcTranscodingConfig.mixExtraInfo = config.mixExtraInfo;

            trtcTranscodingConfig.mixUsers = new ArrayList<TRTCCloudDef.TRTCMixUser>();
            if (config.mixUsers != null) {
                for (TXILiveRoomDefine.TXILiveRoomMixUser roomMixUser : config.mixUsers) {
                    if (roomMixUser != null) {
                        TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser(roomMixUser.roomId, roomMixUser.userId + "", roomMixUser.x, roomMixUser.y, roomMixUser.width, roomMixUser.height, roomMixUser.zOrder);
                        trtcTranscodingConfig.mixUsers.add(mixUser);
                    }
                }
            }
            liveRoom.startCloudMixTranscoding(trtcTranscodingConfig);
        }
    }

    /**
     * 清除旁路混流
     */
    public void clearMixTranscodingConfig() {
        if (liveRoom != null) {
            liveRoom.stopCloudMixTranscoding();
        }
    }

    /**
     * Target of the current cross-room link, kept so retries can resend it.
     */
    private String otherRoomName;
    private long   otherUserId;
    /**
     * Counts retries. onConnectOtherRoom retries only while it is below 30, and
     * disconnectOtherRoom sets it to 31 so no retry passes that check.
     */
    private int    reconnectCount;

    @Override
    public void connectOtherRoom(final String roomName, final long targetUserId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (roomName != null) {
                    otherRoomName = roomName;
                    otherUserId = targetUserId;

                    reconnectCount = 0;
                    connectOtherRoomInternal(otherRoomName, otherUserId);

                    String report = "other: roomName[" + roomName + "]" + " userId[" + targetUserId + "]";
                    TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId + "", TrtcRoomAdapter.this.roomName, 10004, 13, "connectOtherRoom", report);
                }
            }
        });
    }

    /**
     * Sends a JSON request with the room name, the user id as a string and an empty sign; a null
     * name sends nothing.
     */
    private void connectOtherRoomInternal(final String roomName, final long targetUserId) {
        if (null != roomName) {
            TXCLog.i(TAG, "connectOtherRoomInternal: roomName = " + roomName + " userId = " + targetUserId);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("strRoomId", roomName);
                jsonObject.put("userId", targetUserId + "");
                jsonObject.put("sign", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != liveRoom) {
                liveRoom.ConnectOtherRoom(jsonObject.toString());
            }
        }
    }

    @Override
    public void disconnectOtherRoom() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                otherRoomName = null;
                otherUserId = 0;

                reconnectCount = 31;
                if (null != liveRoom) {
                    liveRoom.DisconnectOtherRoom();
                }

                TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId + "", TrtcRoomAdapter.this.roomName, 10004, 14, "disconnectOtherRoom", "");
            }
        });
    }

    /**
     * Maps engine error codes to delegate codes. The 11103, 11102 and 11100 groups become one
     * onJoinRoomFailed while joinReported is false and onError after that; 11001, 11003 and 11004
     * always go to onError. Example: -3307 before onEnterRoom gives an enterRoomFail report and
     * onJoinRoomFailed with 11100, and after joining it goes to onError.
     */
    @Override
    public void onError(int err, String errMsg, Bundle extraInfo) {
        try {
            long uid = 0;
            if (null != extraInfo) {
                // The user id comes from the EVT_USERID entry of the bundle, default "0", and
                // liveRoom converts it; without a bundle uid stays 0.
                String sUserId = extraInfo.getString("EVT_USERID", "0");
                uid = liveRoom.convertTinyIdToUserId(sUserId);
            }

            String _msg = errMsg + " (" + err + ")";
            TXLog.i(TAG, "onError: userId = " + uid + "code = " + err + " _msg = " + _msg);

            if (delegate != null) {
                int tipsCode = 0;
                boolean needDispatch = false;
                boolean needDisconnect = false;
                switch (err) {
                    case -102028:
                    case -102027:
                    case -102026:
                    case -102025:
                    case -102024:
                    case -102023:
                    case -102018:
                    case -102017:
                    case -102014:
                    case -102012:
                    case -102011:
                    case -102010:
                    case -102009:
                    case -102008:
                    case -102007:
                    case -102006:
                    case -102005:
                    case -102003:
                    case -102002:
                    case -102001:
                    case -102000:
                    case -101003:
                    case -101001:
                    case -100008:
                    case -100007:
                    case -100006:
                    case -100005:
                    case -100003:
                    case -100002:
                    case -100001:
                    case -100000:
                    case -70398:
                    case -70346:
                    case -70252:
                    case -70221:
                    case -70114:
                    case -70052:
                    case -70051:
                    case -70020:
                    case -70018:
                    case -70014:
                    case -70013:
                    case -70010:
                    case -70009:
                    case -70008:
                    case -70007:
                    case -70006:
                    case -70005:
                    case -70004:
                    case -70003:
                    case -3320:
                    case -3319:
                    case -3318:
                    case -3317:
                    case -3316:
                    case -3315:
                        tipsCode = 11103;
                        // 进房结果回调之前按进房失败处理，之后直接抛出错误
                        if (!joinReported) {
                            needDisconnect = true;
                        } else {
                            needDispatch = true;
                        }
                        break;

                    case -102013:
                        tipsCode = 11001;
                        needDispatch = true;
                        break;

                    case -102004:
                    case -101002:
                    case -101000:
                    case -100004:
                    case -70347:
                    case -70017:
                    case -70001:
                        tipsCode = 11102;
                        if (!joinReported) {
                            needDisconnect = true;
                        } else {
                            needDispatch = true;
                        }
                        break;

                    case -3308:
                    case -3307:
                    case -3306:
                        tipsCode = 11100;
                        if (!joinReported) {
                            needDisconnect = true;
                        } else {
                            needDispatch = true;
                        }
                        break;

                    case -1315:
                    case -1301:
                        tipsCode = 11003;
                        needDispatch = true;
                        break;

                    case -1302:
                        tipsCode = 11004;
                        needDispatch = true;
                        break;

                    default:
                        break;
                }

                if (needDispatch) {
                    delegate.onError(uid, tipsCode, _msg);
                    TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId+ "", roomName, 20001, err, errMsg == null ? "" : errMsg, "disconnect");
                }

                if (needDisconnect) {
                    TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId+ "", roomName, 20001, err, errMsg == null ? "" : errMsg, "enterRoomFail");

                    if (!joinReported) {
                        joinReported = true;
                        delegate.onJoinRoomFailed(roomName, tipsCode, "进房失败[" + tipsCode + "]");
                    }
                }

                // tipsCode stays 0 only for codes not listed above. Those are reported as
                // warnings, and -1314, -1316, -1317 and -1319 also reach onWarning.
                if (tipsCode == 0) {
                    // 未映射的错误只做上报，部分摄像头/麦克风错误转成警告
                    TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId+ "", roomName, 20001, err, errMsg == null ? "" : errMsg, "warning");

                    int warnCode = 0;
                    switch (err) {
                        case -1316:
                            warnCode = 12009;
                            break;

                        case -1317:
                            warnCode = 12010;
                            break;

                        case -1319:
                            warnCode = 12011;
                            break;

                        case -1314:
                            warnCode = 12008;
                            break;
                    }

                    if (warnCode != 0) {
                        delegate.onWarning(uid, warnCode, _msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onWarning(int warning, String warningMsg, Bundle extraInfo) {
        try {
            long uid = 0;
            if (null != extraInfo) {
                String sUserId = extraInfo.getString("EVT_USERID", "0");
                uid = liveRoom.convertTinyIdToUserId(sUserId);
            }

            String _msg = warningMsg + " (" + warning + ")";
            TXLog.w(TAG, "onWarning: userId = " + uid + " code = " + warning + " msg = " + warningMsg);

            if (delegate != null) {
                int tipsCode = 0;
                boolean needDispatch = false;
                switch (warning) {
                    case 1103:
                        tipsCode = 12003;
                        needDispatch = true;
                        break;
                }

                if (needDispatch) {
                    delegate.onWarning(uid, tipsCode, _msg);
                }
            }

            if (delegate != null) {
                int eventCode = 0;
                switch (warning) {
                    case 2105:
                        eventCode = 13012;
                        break;
                }

                if (eventCode != 0) {
                    delegate.onEvent(uid, eventCode, _msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnterRoom(long result) {
        if (delegate != null) {
            delegate.onEvent(userId, 6602, "获取接口机地址成功");
            delegate.onEvent(userId, 13001, "连接服务器成功");
            delegate.onEvent(userId, 13013, "" + TXCStatus.b("18446744073709551615", 10001));
            if (!joinReported) {
                joinReported = true;
                delegate.onJoinRoomSuccess(roomName);
            }
        }
    }

    @Override
    public void onExitRoom(int reason) {
        if (delegate != null) {
            delegate.onQuitRoomSuccess(roomName);
        }
    }

    @Override
    public void onUserEnter(String userId) {
        try {
            if (delegate != null) {
                delegate.onRoomBroadcasterIn(roomName, Long.parseLong(userId));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onUserExit(String userId, int reason) {
        try {
            if (delegate != null) {
                delegate.onRoomBroadcasterOut(roomName, Long.parseLong(userId), reason);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRecvCustomCmdMsg(String userId, int streamID, int errCode, byte[] buffer) {
        try {
            if (delegate != null) {
                delegate.onRecvStreamMessage(roomName, Long.parseLong(userId), streamID, buffer);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onMissCustomCmdMsg(String userId, int streamID, int errCode, int missed) {
        try {
            if (delegate != null) {
                delegate.onStreamMessageError(roomName, Long.parseLong(userId), streamID, errCode, missed);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRecvSEIMsg(String userId, byte[] message) {
        try {
            if (delegate != null) {
                delegate.onRecvMessage(roomName, Long.parseLong(userId), message);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onTryToReconnect() {
        // Reported as a warning on the local user while the engine reconnects.
        if (delegate != null) {
            delegate.onWarning(userId, 12001, "网络断开连接，正在重新进房");
        }
    }

    @Override
    public void onFirstAudioFrame(String userId) {
        try {
            if (delegate != null) {
                delegate.onEvent(Long.parseLong(userId), 13011, "播放首个音频帧");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFirstVideoFrame(String userId, int width, int height) {
        try {
            if (delegate != null) {
                delegate.onEvent(Long.parseLong(userId), 13010, "渲染首个视频帧(IDR)");
            }

            if (delegate != null) {
                delegate.onRoomHasVideo(roomName, Long.parseLong(userId));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCameraDidReady() {
        if (delegate != null) {
            delegate.onEvent(userId, 13002, "打开摄像头成功");
        }
    }

    @Override
    public void onMicDidReady() {
        if (delegate != null) {
            delegate.onEvent(userId, 2027, "打开麦克风成功");
        }
    }

    @Override
    public void onStatistics(TRTCStatistics statistics) {
        super.onStatistics(statistics);
        try {
            liveRoom.reportStatistics(statistics);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStopPublishCDNStream(int err, String errMsg) {
        super.onStopPublishCDNStream(err, errMsg);
        TXCLog.i(TAG, "onStopPublishCDNStream: err = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onStopPublishCDNStream(err, errMsg);
        }
    }

    @Override
    public void onStartPublishCDNStream(int err, String errMsg) {
        super.onStartPublishCDNStream(err, errMsg);
        TXCLog.i(TAG, "onStartPublishCDNStream: err = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onStartPublishCDNStream(err, errMsg);
        }
    }

    @Override
    public void onStopCloudMixTranscoding(int err, String errMsg) {
        super.onStopCloudMixTranscoding(err, errMsg);
        TXCLog.i(TAG, "onStopCloudMixTranscoding: err = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onClearMixTranscodingConfig(err, errMsg);
        }
    }

    @Override
    public void onStartCloudMixTranscoding(int err, String errMsg) {
        super.onStartCloudMixTranscoding(err, errMsg);
        TXCLog.i(TAG, "onStartCloudMixTranscoding: err = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onSetMixTranscodingConfig(err, errMsg);
        }
    }

    @Override
    public void onConnectOtherRoom(String userId, int err, String errMsg) {
        super.onConnectOtherRoom(userId, err, errMsg);
        long lUserID = 0L;
        try {
            lUserID = Long.parseLong(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: errors from the first attempt and from retries 1 to 29 are retried silently.
        // The 30th retry's failure finds reconnectCount at 30 and is forwarded. Non-listed codes
        // are forwarded at once.
        if (err == -102046 || err == -102044 || err == -102033 || err == -102034 || err == -102048) {
            // 这些错误延迟1秒后重试连接
            TXCLog.i(TAG, "onConnectOtherRoom: error = ERR_SERVER_CENTER_CONN_ROOM_CONNED_ROOM_NOT_EXIST");
            if (reconnectCount < 30 && otherRoomName != null) {
                TXCLog.i(TAG, "onConnectOtherRoom: try reconnect: count = " + reconnectCount + " roomName = " + otherRoomName + " userId = " + otherUserId);
                // The count rises only when a retry is actually sent; a cleared target logs and
                // stops the chain.
                runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(otherRoomName)) {
                            connectOtherRoomInternal(otherRoomName, otherUserId);
                            ++reconnectCount;
                        } else {
                            TXCLog.e(TAG, "onConnectOtherRoom: roomName invalid, stop retry! roomName = " + otherRoomName);
                        }
                    }
                }, 1000);
                return;
            }
        }

        TXCLog.i(TAG, "onConnectOtherRoom: userId = " + userId + " error = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onConnectOtherRoom(lUserID, err, errMsg);
        }

        TXCDRApi.reportAVRoomEvent((int) sdkAppId, TrtcRoomAdapter.this.userId + "", roomName, 20001, err, errMsg == null ? "" : errMsg, "onConnectOtherRoom");
    }

    @Override
    public void onDisConnectOtherRoom(int err, String errMsg) {
        super.onDisConnectOtherRoom(err, errMsg);
        TXCLog.i(TAG, "onDisconnectOtherRoom error = " + err + " msg = " + errMsg);
        if (delegate != null) {
            delegate.onDisconnectOtherRoom(err, errMsg);
        }

        TXCDRApi.reportAVRoomEvent((int) sdkAppId, userId+ "", roomName, 20001, err, errMsg == null ? "" : errMsg, "onDisConnectOtherRoom");
    }

    /**
     * Runs inline when already on the main looper, so the caller sees the effect before returning;
     * otherwise posts it.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper() != Looper.myLooper() && mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
    /**
     * Always posts, even from the main thread, so the delay applies.
     */
    private void runOnMainThreadDelayed(Runnable runnable, long delay) {
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, delay);
        }
    }
}
