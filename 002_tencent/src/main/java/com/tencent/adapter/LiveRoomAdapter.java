/*
 * Extends the RTC cloud implementation with a live-room layer. It turns the base statistics into
 * per-user status lists, maps two base events and QoS changes to notify codes, and forwards
 * sound-effect, remote-render and mute requests. Most state changes are posted to the SDK thread
 * through runOnSDKThread. Custom video capture runs on its own GL HandlerThread, guarded by lock,
 * and exitRoom tears that thread down before waiting briefly on the SDK handler. Quality counters
 * are reset in enterRoom, rolled into report counts every five seconds by reportStatistics, and
 * sent as room events in exitRoom.
 */
package com.tencent.adapter;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.liteav.basic.datareport.TXCDRApi;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.module.TXCStatus;
import com.tencent.rtmp.TXLog;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;
import com.tencent.trtc.impl.TRTCCloudImpl;
import com.tencent.trtc.impl.TRTCRoomInfo;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The event hooks overridden below run the base version first and only then forward to mCallback.
 * enterRoom instead resets its counters before calling the base, and exitRoom calls the base
 * partway through its teardown.
 */
public class LiveRoomAdapter extends TRTCCloudImpl {
    /**
     * Frames handed to capture on the GL thread. It is reset to zero whenever
     * setCustomVideoCapture creates a new GL thread.
     */
    private long frameCount;
    /**
     * Last size and bitrate seen by onVideoQosChanged in cache mode 1, used to detect changes.
     */
    private int videoWidth;
    private int videoHeight;
    private int bitrate;
    /**
     * Last encoder size after the rotation swap in pushVideoFrame; the encoder is reconfigured
     * only when the size differs from these values.
     */
    private int enencWidth;
    private int enencHeight;
    /**
     * Users visited in the current reportStatistics pass; the list is delivered when this count
     * equals the number of remote entries.
     */
    private int statsUserCount;
    private final String logTag = "TRTCILiveRoomImpl";
    /**
     * Set by setRoomCallback; every forwarding site checks it for null first.
     */
    private RoomCallback mCallback;
    /**
     * Created together by setCustomVideoCapture and cleared together by it or by exitRoom, always
     * while holding lock.
     */
    private HandlerThread mGLThread = null;
    private com.tencent.liteav.basic.d.f mGLHandler = null;
    private long mStarttime = 0;
    /**
     * Start of the frame-rate window and the frameCount value at the last rate report.
     */
    private long mFrameStatsStart;
    private long mPrevFrameCount = 0;
    /**
     * Zero means no five-second quality window has started yet.
     */
    private long mStats_start = 0;
    /**
     * The Count fields are ticks inside the current five-second window, and the Report fields
     * count the windows that held at least one tick.
     */
    private int mGoodCount = 0;
    private int mGoodReport = 0;
    private int mBadCount = 0;
    private int mBadReport = 0;
    /**
     * Bit 2 is set in cache mode 2 and bit 1 in other modes once a rendered remote stream is seen;
     * exitRoom sends one event per set bit.
     */
    private int mStatsFlag = 0;
    /**
     * Rebuilt on each reportStatistics call: the remote users that have a render, and how many of
     * those reported an audio block.
     */
    private int mRemoteVideoCount = 0;
    private int mRemoteBlockCount = 0;
    /**
     * Cache mode chosen by setCacheMode; mode 1 also turns on the QoS notifications and mode 2
     * selects the good-quality counter.
     */
    private int mLoadCacheMode = 0;


    public LiveRoomAdapter(Context context) {
        super(context);
    }


    /**
     * 设置播放缓冲策略
     */
    public void setCacheMode(int mode) {
        mLoadCacheMode = mode;
        if (mLoadCacheMode == 1) {
            // Mode 1 reads the Rtc_ prefixed limits, while mode 0, 2 or any other value reads the
            // plain ones.
            float minCacheTime = com.tencent.liteav.basic.e.b.a().a("ILiveRoom", "Rtc_MinCacheTime");
            float maxCacheTime = com.tencent.liteav.basic.e.b.a().a("ILiveRoom", "Rtc_MaxCacheTime");
            // Each configured value is divided by 1000, so a minimum of 500 becomes 0.5, and the
            // starting cache time is set to that same minimum.
            mCacheTime = minCacheTime / 1000f;
            mMinAutoAdjustCacheTime = minCacheTime / 1000f;
            mMaxAutoAdjustCacheTime = maxCacheTime / 1000f;
        } else {
            float minCacheTime = com.tencent.liteav.basic.e.b.a().a("ILiveRoom", "MinCacheTime");
            float maxCacheTime = com.tencent.liteav.basic.e.b.a().a("ILiveRoom", "MaxCacheTime");
            mCacheTime = minCacheTime / 1000f;
            mMinAutoAdjustCacheTime = minCacheTime / 1000f;
            mMaxAutoAdjustCacheTime = maxCacheTime / 1000f;
        }
        // Re-applies the render config of every user already in the room after the fields change,
        // so renders created before this call are reconfigured too.
        mRoomInfo.forEachUser(new TRTCRoomInfo.UserAction() {
            public void accept(String userID, TRTCRoomInfo.UserInfo u) {
                applyRenderConfig(u.render);
            }
        });
    }

    public void setRoomCallback(RoomCallback listener) {
        mCallback = listener;
    }

    /**
     * Returns 0 when there is no room info, or when either the tiny id or the mapped user id is
     * not a decimal long. Parse failures are swallowed, including a null mapped id, which
     * Long.parseLong rejects.
     */
    public long convertTinyIdToUserId(String tinyid) {
        if (mRoomInfo == null) {
            return 0;
        }
        long uid = 0;
        try {
            uid = Long.parseLong(mRoomInfo.getUserIdByTinyId(Long.parseLong(tinyid)));
        } catch (Exception e) {
        }
        return uid;
    }


    /**
     * Builds one status entry for the local stream and one per matched remote user, hands the list
     * to onStatusUpdate, and then updates the quality ticks and the five-second report window.
     */
    public void reportStatistics(final TRTCStatistics data) {
        if (mRoomInfo == null) return;
        final ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> output = new ArrayList<TXILiveRoomDefine.TXILiveRoomStatus>();
        if (data.localArray != null && data.localArray.size() > 0) {
            // Only the first local entry is reported; any further entries in localArray are
            // ignored.
            TRTCStatistics.TRTCLocalStatistics v = data.localArray.get(0);
            TXILiveRoomDefine.TXILiveRoomStatus l = new TXILiveRoomDefine.TXILiveRoomStatus();
            l.userId = Long.parseLong(mRoomInfo.userId);
            l.appCpu = data.appCpu;
            l.sysCpu = data.systemCpu;
            l.rtt = data.rtt;
            l.videoFps = v.frameRate;
            l.videoWidth = v.width;
            l.videoHeight = v.height;
            l.videoGop = TXCStatus.c("18446744073709551615", 13003, 2) / 1000;
            l.netSpeed = TXCStatus.c("18446744073709551615", 12001);
            l.videoBitrate = v.videoBitrate;
            // The audio bitrate is scaled by 1.41 and truncated, so 64 becomes 90; the remote
            // entries below use the same scaling.
            l.audioBitrate = (int) (v.audioBitrate * 1.41);
            l.videoUpCacheFrames = 0;
            l.audioUpCacheFrames = 0;
            l.serverAddr = TXCStatus.b("18446744073709551615", 10001);
            l.audioTotalBytes = TXCStatus.c("18446744073709551615", 12005);
            l.videoTotalBytes = TXCStatus.c("18446744073709551615", 12006);
            l.audioLossRate = TXCStatus.c("18446744073709551615", 12003);
            l.videoLossRate = TXCStatus.c("18446744073709551615", 12003);
            l.videoFecRatio = TXCStatus.c("18446744073709551615", 13004, 2);
            l.audioFecRatio = TXCStatus.c("18446744073709551615", 14006);
            output.add(l);
        }
        // Both counters are rebuilt by the per-user pass below, and the quality counting after
        // that pass reads them.
        mRemoteVideoCount = 0;
        mRemoteBlockCount = 0;
        // With no users, or no remote statistics, the callback fires at once with just the local
        // entry, or with an empty list when there are no local stats.
        boolean isRender = mRoomInfo.getUserListSize() != 0 && data.remoteArray != null;
        if (isRender) {
            // Each visited user increments the count whether or not it matched. The list is handed
            // over at the visit whose count equals remoteArray.size(), so three users with three
            // remote entries deliver after the third user.
            statsUserCount = 0;
            mRoomInfo.forEachUser(new TRTCRoomInfo.UserAction() {
                @Override
                public void accept(String userId, TRTCRoomInfo.UserInfo info) {
                    TXILiveRoomDefine.TXILiveRoomStatus r = new TXILiveRoomDefine.TXILiveRoomStatus();
                    if (data.remoteArray != null) {
                        for (TRTCStatistics.TRTCRemoteStatistics rd : data.remoteArray) {
                            // Remote entries are matched to room users by user id string, and only
                            // the first match is used. A user without an entry adds nothing to the
                            // output but is still counted.
                            if (rd.userId.equals(userId)) {
                                r.userId = Long.parseLong(info.userID);
                                r.videoFps = rd.frameRate;
                                r.videoBitrate = rd.videoBitrate;
                                r.audioBitrate = (int) (rd.audioBitrate * 1.41);
                                r.videoWidth = rd.width;
                                r.videoHeight = rd.height;
                                r.videoGop = 1;
                                r.audioTotalBytes = TXCStatus.c(info.strTinyID, 16005);
                                r.videoTotalBytes = TXCStatus.c(info.strTinyID, 16006);
                                r.rtt = data.rtt;
                                r.serverAddr = TXCStatus.b("18446744073709551615", 10001);
                                r.videoRecvFPS = TXCStatus.c(info.strTinyID, 17003);
                                r.netSpeed = TXCStatus.c(info.strTinyID, 17001, 2) + TXCStatus.c(info.strTinyID, 18001);
                                r.videoFecRatio = TXCStatus.c(info.strTinyID, 17006, 2);
                                r.audioFecRatio = TXCStatus.c(info.strTinyID, 18008);
                                r.audioLossRate = TXCStatus.c(info.strTinyID, 18014);
                                r.videoLossRate = TXCStatus.c(info.strTinyID, 17011);
                                // The cache, block and drop figures need a render. A matched user
                                // without one still gets an entry but is left out of both remote
                                // counters.
                                if (info != null && info.render != null) {
                                    r.audioCacheDuration = (int) info.render.getAudioCacheDuration();
                                    r.videoCacheDuration = TXCStatus.c(info.strTinyID, 6011, 2);
                                    r.audioBlockCount = (int) info.render.getAudioBlockCount();
                                    r.videoBlockCount = (int) info.render.getVideoBlockCount();
                                    int cacheframe = TXCStatus.c(info.strTinyID, 6012, 2);
                                    int maxCacheFrame = TXCStatus.c(info.strTinyID, 6013, 2);
                                    // Frames above the maximum are reported as jitter frames: 8
                                    // cached against a maximum of 5 gives 3, while 3 cached
                                    // against 5 is reported as 3 unchanged.
                                    if (cacheframe >= maxCacheFrame)
                                        r.videoJitterCacheFrames = cacheframe - maxCacheFrame;
                                    else
                                        r.videoJitterCacheFrames = cacheframe;
                                    r.videoDecoderCacheFrames = maxCacheFrame;
                                    r.videoFramesDrop = (int) info.render.getVideoDiscardFramesNum();
                                    mRemoteVideoCount++;
                                    // A stream counts as blocked when its render reports any audio
                                    // block.
                                    if (r.audioBlockCount > 0) {
                                        mRemoteBlockCount++;
                                    }
                                }
                                output.add(r);
                                // 只取第一条匹配的统计
                                break;
                            }
                        }
                    }
                    statsUserCount++;
                    if (statsUserCount == data.remoteArray.size()) {
                        // 回调给应用层
                        if (mCallback != null) {
                            mCallback.onStatusUpdate(output);
                        }
                    }
                }
            });
        } else {
            // 回调给应用层
            if (mCallback != null) {
                mCallback.onStatusUpdate(output);
            }
        }

        // In mode 2 every report sets bit 2. A tick is counted only when at least one stream was
        // rendered and all of them had audio blocks, so 2 rendered and 2 blocked adds one.
        if (mLoadCacheMode == 2) {
            mStatsFlag |= 2; // 设置优
            if (mRemoteBlockCount > 0 && mRemoteVideoCount == mRemoteBlockCount) {
                mGoodCount++;
            }
        } else {
            // In other modes bit 1 is set once a rendered stream exists. A tick needs every
            // rendered stream blocked, so 3 rendered with 2 blocked adds nothing.
            if (mRemoteVideoCount > 0) {
                mStatsFlag |= 1; // 设置差
                //没有一个用户流畅的时候，才算真差
                if (mRemoteVideoCount == mRemoteBlockCount) {
                    mBadCount++;
                }
            }
        }
        // 每 5 秒汇总一次统计
        long current = System.currentTimeMillis();
        // The first call only opens the window. A later call more than 5000 ms after the start
        // turns each nonzero tick count into one report and restarts the window, so 4 bad ticks in
        // one window add 1 to mBadReport. The window only closes when a report arrives.
        if (mStats_start == 0) {
            mStats_start = current;
        } else if (mStats_start + 5000 < current) {
            if (mGoodCount > 0) {
                mGoodReport++;
                mGoodCount = 0;
            }
            if (mBadCount > 0) {
                mBadReport++;
                mBadCount = 0;
            }
            mStats_start = current;
        }
    }

    /**
     * 进入房间
     */
    @Override
    public void enterRoom(TRTCCloudDef.TRTCParams params, int role) {
        // 所有统计项复位
        mGoodCount = 0;
        // Only the ticks, reports, flags and start time are reset here; mStats_start keeps its
        // value, so the five-second window carries over from a previous room.
        mGoodReport = 0;
        mBadCount = 0;
        mBadReport = 0;
        mStatsFlag = 0;
        // exitRoom subtracts this value from its end time to get the duration it sends with the
        // quality events.
        mStarttime = System.currentTimeMillis();
        super.enterRoom(params, role);
    }

    /**
     * Posted to the SDK thread, so the change takes effect after this returns.
     */
    public void setBGMLocalOnly(final boolean localOnly) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                mCaptureAndEnc.i(localOnly);
            }
        });
    }

    /**
     * Like setBGMLocalOnly, this is applied on the SDK thread after the call returns.
     */
    public void setEffectsPublished(final boolean publish) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                mCaptureAndEnc.j(publish);
            }
        });
    }

    @Override
    public void onEffectPlayFinish(int effectId) {
        // The callback is skipped when no RoomCallback is set.
        super.onEffectPlayFinish(effectId);
        if (mCallback != null) {
            mCallback.onEffectPlayFinished(effectId);
        }
    }

    @Override
    public void onEffectPlayError(int effectId, int errorCode) {
        super.onEffectPlayError(effectId, errorCode);
        if (mCallback != null) {
            mCallback.onEffectPlayError(effectId, errorCode);
        }
    }

    /**
     * 播放音效
     *
     * @param effectId 音效ID
     * @param path     音效文件路径
     */
    public boolean playEffect(final int effectId, String path, boolean loop) {
        // Runs on the calling thread, so its result comes back directly, unlike stopEffect and
        // stopAllEffects, which are posted and return nothing.
        return mCaptureAndEnc.a(effectId, path, loop);
    }

    public void stopEffect(final int effectId) {
        runOnSDKThread(new Runnable() {
            public void run() {
                mCaptureAndEnc.b(effectId);
            }
        });
    }

    public void stopAllEffects() {
        runOnSDKThread(new Runnable() {
            public void run() {
                mCaptureAndEnc.l();
            }
        });
    }

    /**
     * 设置全部音效的音量
     */
    public int setAllEffectsVolume(double volume) {
        // Runs on the calling thread and passes the capture object's return code through
        // unchanged, as setEffectVolume does.
        return mCaptureAndEnc.a(volume);
    }

    /**
     * 设置某个音效的音量
     */
    public int setEffectVolume(int effectId, double volume) {
        return mCaptureAndEnc.a(effectId, volume);
    }

    /**
     * 设置视频编码参数
     */
    public void setEncodeEnabled(final boolean enabled) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                // Both config fields are written in a single SDK-thread task, so other tasks on
                // that thread see either both changes or neither.
                mConfig.Q = 2;
                mConfig.s = enabled;
            }
        });
    }


    @Override
    public void exitRoom() {
        // The transcoding release is queued on the SDK thread before the rest of the teardown
        // runs.
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                if (mTranscodingAdapter != null) {
                    mTranscodingAdapter.release();
                }
            }
        });

        // The duration is the end time minus mStarttime, sent as a decimal string; 90000 ms
        // becomes "90000". Bit 2 sends 20006 with the good report count and bit 1 sends 20007 with
        // the bad count, and both can be sent.
        long endTime = System.currentTimeMillis();
        if ((mStatsFlag & 2) != 0) {
            TXCDRApi.reportAVRoomEvent(mRoomInfo.sdkAppId, mRoomInfo.getUserId(), mStrRoomId, 20006,
                    mGoodReport, "" + (endTime - mStarttime), "");
        }
        if ((mStatsFlag & 1) != 0) {
            TXCDRApi.reportAVRoomEvent(mRoomInfo.sdkAppId, mRoomInfo.getUserId(), mStrRoomId, 20007,
                    mBadReport, "" + (endTime - mStarttime), "");
        }
        super.exitRoom();

        // Taking the same lock as pushVideoFrame means no frame can be posted while the GL thread
        // is torn down. Clearing the fields makes later frames drop and lets capture be enabled
        // again.
        synchronized (lock) {
            // 销毁线程
            if (null != mGLHandler) {
                // The encoder release is posted to the GL thread before the handler and thread go
                // to the static helper, so it is queued ahead of the teardown.
                mGLHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCaptureAndEnc != null) {
                            apiLog("exitRoom releasePreprocessorAndEncoder");
                            mCaptureAndEnc.A();
                        }
                    }
                });
                com.tencent.liteav.basic.d.f.a(mGLHandler, mGLThread);
                TXCLog.w(logTag, "live-room destroy egl thread");
            }
            mGLHandler = null;
            mGLThread = null;
        }
        // 同步等待 mSDKHandler 上的任务执行完毕
        TXCLog.i(logTag, "exitRoom -> start exit room sync.");
        // The waiter's task only logs a message. The wait is capped at 1000 ms, and its result is
        // logged but does not change what happens next.
        boolean result = new ExitWaiter(new Runnable() {
            @Override
            public void run() {
                TXCLog.i(logTag, "exitRoom blocking run-> exit room block run is finish.");
            }
        }).runAndWait(mSDKHandler, 1 * 1000);
        TXCLog.i(logTag, "exitRoom -> exit room sync, result = " + result);
    }


    // 保护自定义视频采集的 GL 线程及其 Handler
    private Object lock = new Object();

    /**
     * 设置自定义视频输入(OpenGL纹理)
     */
    public void setCustomVideoCapture(boolean enable, final Object object) {
        // Holding lock makes creating and destroying the GL thread atomic with respect to
        // pushVideoFrame and exitRoom.
        synchronized (lock) {
            apiLog("enableCustomVideoCapture " + enable + " " + object);
            if (enable) {
                // Enabling with a null object, or while a GL thread already exists, does nothing,
                // so only one GL thread exists at a time.
                if (object != null && mGLThread == null) {
                    mGLThread = new HandlerThread("liveRoomGLThread");
                    mGLThread.start();
                    mGLHandler = new com.tencent.liteav.basic.d.f(mGLThread.getLooper());
                    apiLog("live-room create gl thread " + object);
                    // 使用默认&共享 的EGL CONTEXT
                    if (object instanceof EGLContext) {
                        // The flag records which context type was stored, and pushVideoFrame
                        // passes the matching context field to capture.
                        mGLHandler.f = false;
                        mGLHandler.d = (EGLContext) object;
                        mGLHandler.a = 1280;
                        mGLHandler.b = 720;
                        mGLHandler.sendEmptyMessage(100); // 初始化
                        apiLog("live-room create egl10 context " + object);
                    } else if (Build.VERSION.SDK_INT >= 17 && object instanceof android.opengl.EGLContext) {
                        mGLHandler.f = true;
                        mGLHandler.g = (android.opengl.EGLContext) object;
                        mGLHandler.a = 1280;
                        mGLHandler.b = 720;
                        mGLHandler.sendEmptyMessage(100); // 初始化
                        apiLog("live-room create egl14 context " + object);
                    }
                    // The frame-rate window restarts whenever a new GL thread is created.
                    mFrameStatsStart = System.currentTimeMillis();
                    frameCount = 0;
                    mPrevFrameCount = 0;
                }
            } else {
                // Disabling when no GL thread exists just clears the two fields. Otherwise the
                // encoder release is posted before the teardown, as in exitRoom.
                if (null != mGLHandler) {
                    mGLHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCaptureAndEnc != null) {
                                apiLog("live-room releasePreprocessorAndEncoder");
                                mCaptureAndEnc.A();
                            }
                        }
                    });
                    com.tencent.liteav.basic.d.f.a(mGLHandler, mGLThread);
                    apiLog("live-room destroy egl thread");
                }
                mGLHandler = null;
                mGLThread = null;
            }
        }
    }


    /**
     * 将采集到的纹理送到后处理、编码
     */
    public int pushVideoFrame(final TRTCCloudDef.TRTCVideoFrame frame, final boolean convert, final float[] fillcolor) {
        // When no GL thread exists the frame is dropped silently. The method returns 0 on every
        // path.
        synchronized (lock) {
            if (null != mGLHandler) {
                // glFinish blocks until the caller's GL commands have completed, so the texture is
                // fully drawn before the GL thread reads it through the shared context.
                GLES20.glFinish();
                mGLHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is checked again because disabling capture can clear it
                        // between the post and the run.
                        if (mCaptureAndEnc != null && mGLHandler != null) {
                            // 分辨率变化，重设编码分辨率
                            int w = frame.width;
                            int h = frame.height;
                            // Quarter-turn rotations swap the encoder size, so a 720x1280 frame at
                            // rotation 90 configures a 1280x720 encoder.
                            if (90 == frame.rotation || 270 == frame.rotation) {
                                w = frame.height;
                                h = frame.width;
                            }
                            // The encoder is reconfigured only when the size changes. The posted
                            // task reads enencWidth and enencHeight when it runs, so quick
                            // successive changes apply the latest size.
                            if (enencWidth != w || enencHeight != h) {
                                enencWidth = w;
                                enencHeight = h;
                                // 重设置编码器输入,通过SDK线程
                                runOnSDKThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mConfig.a = enencWidth;
                                        mConfig.b = enencHeight;
                                        nativeSetVideoEncoderConfiguration(mNativeRtcContext, 2,
                                                mConfig.a, mConfig.b, mConfig.h, mConfig.c, mAppScene);
                                    }
                                });
                            }
                            // The flag set in setCustomVideoCapture selects the EGL14 context when
                            // true and the EGL10 context otherwise.
                            if (mGLHandler.f) {
                                mCaptureAndEnc.a(frame.textureId, frame.width, frame.height, frame.rotation, convert, mGLHandler.g);
                            } else {
                                mCaptureAndEnc.a(frame.textureId, frame.width, frame.height, frame.rotation, convert, mGLHandler.d);
                            }
                            frameCount++;
                            // The rate is the frames since the last report times 1000 over the
                            // elapsed ms, e.g. 31 frames in 1030 ms gives about 30.1. The window
                            // start moves forward by the elapsed time, and mPrevFrameCount keeps the
                            // frame count at the last report.
                            long current = System.currentTimeMillis() - mFrameStatsStart;
                            if (current >= 1000) {
                                // The frame rate is published with TXCStatus.a at most once per
                                // window of at least 1000 ms.
                                TXCStatus.a("18446744073709551615", 1001, 2,
                                        Double.valueOf((frameCount - mPrevFrameCount) * 1000.0 / current));
                                mPrevFrameCount = frameCount;
                                mFrameStatsStart = mFrameStatsStart + current;
                            }
                        }
                    }
                });
            }
            return 0;
        }
    }


    public void setRemoteVideoRenderSize(String userID, int width, int height) {

        // Nothing happens when the user, its render or its video renderer is absent. This method
        // never creates a renderer, so it only affects users already started with
        // startRemoteRender.
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(userID);
                if (user == null || user.render == null) {
                    return;
                }
                com.tencent.liteav.renderer.f r = user.render.getVideoRender();
                if (r != null) {
                    r.c(width, height);
                }
            }
        });
    }

    /**
     * 渲染某主播
     */
    public void startRemoteRender(String userID, Surface surface) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(userID);
                if (user == null || user.render == null) {
                    return;
                }
                com.tencent.liteav.renderer.f r = user.render.getVideoRender();
                // The first call for a user creates, configures and starts a renderer; later calls
                // only attach the new surface to the existing one.
                if (r == null) {
                    r = new com.tencent.liteav.renderer.a();
                    user.render.setVideoRender(r);
                    user.render.setStreamType(user.streamType);
                    user.render.setRenderMode(0);
                    user.render.start(true);
                }
                r.a(surface);
                apiLog(String.format("startRemoteRender userID:%s tinyID:%d streamType:%d", userID, user.tinyID, user.streamType)
                        + " surface is " + surface);
            }
        });
    }


    public void muteRemoteVideo(final long userId, final boolean mute) {
        runOnSDKThread(new Runnable() {
            @Override
            public void run() {
                // The numeric id is turned back into a string, so only users whose id is exactly
                // its decimal form are found.
                TRTCRoomInfo.UserInfo user = mRoomInfo.getUser(String.valueOf(userId));
                if (user == null) {
                    apiLog("muteRemoteVideo user is not exist " + userId);
                    return;
                }
                apiLog(String.format("muteRemoteVideo userID:%s tinyID:%d isMute:%b", userId, user.tinyID, mute));
                // Muting cancels three downstream types at once, while unmuting requests only the
                // stream type stored for the user.
                if (mute) {
                    nativeCancelDownStream(mNativeRtcContext, user.tinyID, 2);
                    nativeCancelDownStream(mNativeRtcContext, user.tinyID, 3);
                    nativeCancelDownStream(mNativeRtcContext, user.tinyID, 7);
                } else {
                    nativeRequestDownStream(mNativeRtcContext, user.tinyID, user.streamType);
                }
            }
        });
    }

    @Override
    protected void onVideoQosChanged(int lastErr, int width, int height, int fps, int bitrate, int reason, int level) {
        super.onVideoQosChanged(lastErr, width, height, fps, bitrate, reason, level);
        // Only cache mode 1 reports changes. The first call compares against zero-initialised
        // fields, so a first report of 640x360 raises 13008 and a nonzero bitrate raises 13009.
        if (mLoadCacheMode == 1) {
            long tid = 0;
            try {
                // tid stays 0 when the local user id is not numeric.
                tid = Long.parseLong(mRoomInfo.userId);
            } catch (Exception e) {
            }
            if (videoWidth != width || videoHeight != height) {
                if (mCallback != null) {
                    mCallback.onNotify(tid, 13008, "视频分辨率改变 w:" + width + " h:" + height);
                }
            }
            if (this.bitrate != bitrate) {
                if (mCallback != null) {
                    mCallback.onNotify(tid, 13009, "调整编码码率:" + "new bitrate:" + bitrate);
                }
            }
            videoWidth = width;
            videoHeight = height;
            this.bitrate = bitrate;
        }
    }

    @Override
    protected void notifyEvent(String id, final int event, final Bundle param) {
        super.notifyEvent(id, event, param);
        // A non-numeric id, or any other exception, silently skips the callback; the base handler
        // has already run by then.
        try {
            final long uid = Long.parseLong(id);
            String msg = param.getString("EVT_MSG", "") + " (" + event + ")";
            TXLog.i(logTag, "onEvent: code = " + event + " message = " + msg);
            boolean notify = false;
            int code = 0;
            if (mCallback != null) {
                switch (event) {
                    case 1008: {
                        notify = true;
                        // A missing EVT_PARAM1 counts as 1: 1 maps to 13003 and any other value to
                        // 13004. Event 2008 follows the same pattern with 13005 and 13006, and
                        // every other event is not forwarded.
                        code = param.getInt("EVT_PARAM1", 1) == 1 ? 13003 : 13004;
                    }
                    break;
                    case 2008: {
                        notify = true;
                        code = param.getInt("EVT_PARAM1", 1) == 1 ? 13005 : 13006;
                    }
                    break;
                }
                // 通知上层
                if (notify) {
                    mCallback.onNotify(uid, code, msg);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onMemberEnterInternal(long tinyid, String userId, int streamType, int mixus) {
        super.onMemberEnterInternal(tinyid, userId, streamType, mixus);
        if (mCallback != null) {
            // On entry only muted states are reported, each as true, so a member with nothing
            // muted produces no callback.
            if (TRTCRoomInfo.isMuteAudio(mixus)) {
                mCallback.onRemoteAudioMuteChanged(userId, true);
            }
            if (TRTCRoomInfo.isMuteMainVideo(mixus)) {
                mCallback.onRemoteVideoMuteChanged(userId, true);
            }
        }
    }

    @Override
    protected void checkUserState(String userId, int newMixus, int oldMixus) {
        super.checkUserState(userId, newMixus, oldMixus);
        // Only changes between the old and new states are reported. An empty or null user id is
        // skipped, because TextUtils.isEmpty treats null as empty.
        if (this.mCallback != null && !TextUtils.isEmpty(userId)) {
            if (TRTCRoomInfo.isMuteAudio(oldMixus) != TRTCRoomInfo.isMuteAudio(newMixus)) {
                this.mCallback.onRemoteAudioMuteChanged(userId, TRTCRoomInfo.isMuteAudio(newMixus));
            }
            if (TRTCRoomInfo.isMuteMainVideo(oldMixus) != TRTCRoomInfo.isMuteMainVideo(newMixus)) {
                this.mCallback.onRemoteVideoMuteChanged(userId, TRTCRoomInfo.isMuteMainVideo(newMixus));
            }
        }
    }

    /**
     * Receives every upward notification from this adapter. Each call site checks mCallback for
     * null, so notifications are dropped while no callback is set.
     */
    public interface RoomCallback {
        public void onStatusUpdate(ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> data);

        public void onNotify(long uid, int what, String msg);

        public void onRemoteVideoMuteChanged(String userid, boolean mute);

        public void onRemoteAudioMuteChanged(String userid, boolean mute);

        public void onEffectPlayFinished(int effectID);

        public void onEffectPlayError(int effectID, int errorCode);
    }
}
