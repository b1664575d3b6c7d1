/*
 * Builds request URLs and JSON bodies for a cloud relay and stream-mixing service, and hands them
 * to the shared LiveTranscodingHttpManager singleton, which sends them. Each public call checks
 * its input, then a private method pairs buildRequestUrl with a body builder: relay add, relay
 * remove, mix start or mix cancel. Every body builder takes the next eventId and derives stream
 * ids from bizId and an MD5 of room and user ids, so the host's stream id is the same in every
 * request. setLiveMixTranscoding must store its config copy in mixConfig before the mix body is
 * built, because the body is read from that field.
 */
package com.tencent.liteav;

import android.text.TextUtils;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.transcoding.LiveTranscodingHttpManager;
import com.tencent.trtc.TRTCCloudDef;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现云端混流功能的工具类 LiveTranscodingAdapter，根据传入的参数组装出转推或混流的数据包，
 * 通过 Http 调用后台的接口，实现云端混流功能。
 */
public class LiveTranscodingAdapter {
    /**
     * Each callback gets an error code and a message. The adapter itself only calls
     * onTranscodingUpdated, for bad arguments; the same object is also handed to the HTTP manager.
     */
    public interface TranscodingListener {
        void onStreamPublished(int err_code, String err_msg);
        void onStreamUnpublished(int err_code, String err_msg);
        void onTranscodingUpdated(int err_code, String err_msg);
        void onCancelTranscoding(int err_code, String err_msg);
    }
    private int         appId;
    private long        sdkAppId;
    private int         bizId;
    private String      userSig;
    /**
     * Appended unchanged to every request URL by buildRequestUrl.
     */
    private String      parivMapKey;
    private String      hostRoomId;
    private String      hostUserId;
    /**
     * Sequence number for request bodies; each body builder reads it and then increments it, so no
     * two bodies from one adapter share a value.
     */
    private int         eventId;
    /**
     * Sorted private copy made by applyMixConfig; it stays null until the first valid
     * setLiveMixTranscoding call.
     */
    private TRTCCloudDef.TRTCTranscodingConfig mixConfig;


    private TranscodingListener listener;

    private static final String TAG = "LiveTranscodingAdapter";

    public LiveTranscodingAdapter(int appId, long sdkAppId, int bizId, String userSig, String parivMapKey, String hostRoomId, String hostUserId) {
        this.appId = appId;
        this.sdkAppId = sdkAppId;
        this.bizId = bizId; 
        this.hostRoomId = hostRoomId;
        this.userSig = userSig;
        this.parivMapKey = parivMapKey;
        this.hostUserId = hostUserId;
        // The manager is a process-wide singleton, so a new adapter re-initialises it and cancels
        // requests queued by any earlier adapter.
        LiveTranscodingHttpManager.getInstance().init(sdkAppId, hostUserId, hostRoomId);
        // 取消之前的请求
        LiveTranscodingHttpManager.getInstance().cancelAll();
        // Example: a draw of 2147480000 is above 2147450880, so it becomes 2147447233; every start
        // value is then at most Integer.MAX_VALUE - 32768, leaving room for at least 32767
        // increments before overflow.
        this.eventId = new Random().nextInt(Integer.MAX_VALUE);
        // 保证 eventId 不超过 Integer.MAX_VALUE - 32767
        if (this.eventId > Integer.MAX_VALUE - 32767) {
            this.eventId -= 32767;
        }
    }

    public int addPublishStreamUrl(String streamUrl, boolean sameToRoom) {
        // Only checks that "rtmp" appears somewhere in the text, so an empty or null URL fails and
        // any URL containing that substring passes.
        if (TextUtils.isEmpty(streamUrl) || !streamUrl.contains("rtmp")) {
            TXCLog.e(TAG, "error: url invalid url = " + streamUrl);

            if(null != listener) {
                listener.onTranscodingUpdated(-201000, "url is invalid. url = " + streamUrl);
            }

            // The error goes to both the listener (-201000) and the return value (-1); on success
            // the HTTP result arrives later through the manager.
            return -1;
        }

        TXCLog.i(TAG, "addPublishStreamUrl: disable transcoding, start publish stream.");
        addPublishUrl(streamUrl);

        return 0;
    }

    /**
     * Returns 0 at once; the outcome of the HTTP call is reported only through the manager.
     */
    public int removePublishStreamUrl() {
        removePublishUrl();
        return 0;
    }

    public int setLiveMixTranscoding(TRTCCloudDef.TRTCTranscodingConfig config) {
        // A config with zero mix users is rejected with -301000 before mixConfig is touched, so
        // the last valid config stays in place.
        if (config == null || config.mixUsers == null || config.mixUsers.size() == 0) {
            TXCLog.i(TAG, "setLiveMixTranscoding: config or config.mixUser can't be null.");
            if (null != listener) {
                listener.onTranscodingUpdated(-301000, "config or config.mixUser can't be null.");
            }
            return -1;
        }
        // Must run before startMixStream, because buildMixStreamData reads mixConfig rather than
        // the argument.
        applyMixConfig(config);
        startMixStream();
        return 0;
    }

    public void cancelMixStream() {
        cancelMixStreamInner();
    }

    /**
     * Stored in both places: here for the validation callbacks and in the manager for the HTTP
     * results.
     */
    public void setListener(TranscodingListener listener) {
        this.listener = listener;
        LiveTranscodingHttpManager.getInstance().setListener(listener);
    }

    /**
     * Only cancels requests still pending in the shared manager; it sends no remove-relay or
     * cancel-mix request.
     */
    public void release() {
        LiveTranscodingHttpManager.getInstance().cancelAll();
    }

    /**
     * 停止云端地址转推
     */
    private void removePublishUrl() {
        // Uses the same host stream id as addPublishUrl, so it targets the relay added there.
        String httpURL = buildRequestUrl("remove_relay_stream_url");
        String data = buildRemovePublisherData();
        TXCLog.i(TAG, "removePublishUrlInner");
        LiveTranscodingHttpManager.getInstance().stopCDN(httpURL, data);
    }

    /**
     * 添加视频转推至云端地址
     */
    private void addPublishUrl(String streamUrl) {
        String httpURL = buildRequestUrl("add_relay_stream_url");
        String data = buildAddPublisherData(streamUrl);
        TXCLog.i(TAG, "addPublishUrlInner");
        LiveTranscodingHttpManager.getInstance().startCDN(httpURL, data);
    }

    /**
     * 调用后台HTTP接口开启混流
     */
    private void startMixStream() {
        String httpURL = buildRequestUrl("set_live_mix_transcoding");
        String data = buildMixStreamData();

        TXCLog.i(TAG, "startMixStream");
        // Human-readable summary of room, user and config that is passed to startMix along with
        // the request.
        String userData = "HostRoomId = " + hostRoomId + " HostUserId = " + hostUserId +
                " Config = "+ (mixConfig != null ? mixConfig.toString() : "config is null");
        LiveTranscodingHttpManager.getInstance().startMix(httpURL, data, userData);
    }

    private void applyMixConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
        // Working on a copy means later changes to the caller's config or user list do not alter
        // what was stored, and sorting does not reorder the caller's list.
        TRTCCloudDef.TRTCTranscodingConfig mMixConfig = new TRTCCloudDef.TRTCTranscodingConfig();

        mMixConfig.videoWidth = config.videoWidth;
        mMixConfig.videoHeight = config.videoHeight;
        mMixConfig.videoFramerate = config.videoFramerate;
        mMixConfig.videoBitrate = config.videoBitrate;
        mMixConfig.videoGOP = config.videoGOP;

        mMixConfig.audioSampleRate = config.audioSampleRate;
        mMixConfig.audioChannels = config.audioChannels;
        mMixConfig.audioBitrate = config.audioBitrate;
        mMixConfig.mixExtraInfo = config.mixExtraInfo;
        mMixConfig.backgroundPicUrl = config.backgroundPicUrl;

        mMixConfig.mixUsers = new ArrayList<>();
        for (TRTCCloudDef.TRTCMixUser user : config.mixUsers) {
            // Only room, user id, position, size and zOrder are carried into the copy.
            TRTCCloudDef.TRTCMixUser userCopy = new TRTCCloudDef.TRTCMixUser(user.roomId, user.userId, user.x, user.y, user.width, user.height, user.zOrder);
            mMixConfig.mixUsers.add(userCopy);
        }

        //按照mixUsers的zOrder, 将小的放在前面，大的放在后面
        Collections.sort(mMixConfig.mixUsers, new Comparator<TRTCCloudDef.TRTCMixUser>() {
            @Override
            public int compare(TRTCCloudDef.TRTCMixUser o1, TRTCCloudDef.TRTCMixUser o2) {
                // Ascending by zOrder: users with 5 and 1 end up as 1 then 5; since
                // Collections.sort is stable, equal zOrders keep the caller's order.
                return o1.zOrder - o2.zOrder;
            }
        });

        mixConfig = mMixConfig;
        TXCLog.i(TAG, "applyMixConfig: clone mixConfig success!");
    }

    /**
     * 调用后台HTTP接口请求取消混流
     */
    private void cancelMixStreamInner() {
        // Same interface name as the mix start; the two requests differ only in their body, which
        // for cancel lists just the host stream.
        String httpURL = buildRequestUrl("set_live_mix_transcoding");
        String data = buildCancelMixData();
        TXCLog.i(TAG, "cancelMixStream ");
        LiveTranscodingHttpManager.getInstance().stopMix(httpURL, data);
    }

    /**
     * 构建后台请求URL
     */
    private String buildRequestUrl(String interfaceName) {
        // The random value is drawn per request, from 0 to 9999. The system property
        // liveinterface.url, read on each request, replaces the server's base URL.
        int random = new Random().nextInt(10000);
        // The base URL is followed by the interface name, then sdkappid, random, usersig and
        // parivMapKey as query parameters, all appended without encoding.
        return new StringBuilder()
                .append(System.getProperty("liveinterface.url", "https://cloud.tim.qq.com/v3/liveinterface/"))
                .append(interfaceName)
                .append("?sdkappid=")
                .append(sdkAppId)
                .append("&random=")
                .append(random)
                .append("&usersig=")
                .append(userSig)
                .append("&parivMapKey=")
                .append(parivMapKey)
                .toString();

    }

    /**
     * Seconds, not milliseconds, since the epoch; it goes into the timestamp field of every body.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * full32 true returns all 32 hex chars; false returns the middle 16 (indices 8 to 23).
     */
    private static String md5Hex(String text, boolean full32) {
        // Starts as the input so that, if hashing throws, the unhashed text is returned instead.
        String md5Str = text;
        try {
            StringBuffer result = new StringBuffer();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());

            byte bytes[] = md5.digest();

            int i;
            for (byte aByte : bytes){
                // A negative byte is moved into 0..255 and padded to two hex digits: byte -1
                // becomes 255 and "ff", byte 10 becomes "0a". The 16 digest bytes therefore give
                // 32 characters.
                i = aByte;
                if (i < 0)
                    i += 256;
                if (i < 16)
                    result.append("0");
                result.append(Integer.toHexString(i));
            }
            String longStr = result.toString();
            if (full32) {
                return longStr;
            }
            md5Str = longStr.substring(8, 24);

        } catch (Exception e) {

        }
        return md5Str;
    }

    /**
     * 根据直播码的规则生成 streamId
     *
     * @param userId 用户Id
     * @return 生成的 streamId
     */
    private String buildStreamId(String roomId, String userId) {
        // For this one bizId the hashed text also starts with sdkAppId; every other bizId hashes
        // only room, user and "main".
        if (bizId == 35476) {
            return bizId + "_" + md5Hex(sdkAppId + "_" + roomId + "_" + userId + "_" + "main", true);
        }
        // Example: bizId 7, roomId "r", userId "u" gives "7_" followed by the 32 hex characters of
        // the MD5 of "r_u_main".
        return bizId + "_" + md5Hex("" + roomId + "_" + userId + "_" + "main", true);
    }

    /**
     * 构建数据包中 input_stream 成员的内容
     */
    private JSONObject buildInputStream(String streamId, int zOrder, TRTCCloudDef.TRTCMixUser mixUser) throws JSONException {
        JSONObject inputStreamJson = new JSONObject();

        JSONObject layout_params = new JSONObject();
        // The layer is the position the caller passes in, not the user's own zOrder value.
        layout_params.put("image_layer", zOrder);
        // With a null user only the layer is sent; the cancel body uses this form for the host
        // stream.
        if (mixUser != null) {
            layout_params.put("image_width", mixUser.width);
            layout_params.put("image_height", mixUser.height);
            layout_params.put("location_x", mixUser.x);
            layout_params.put("location_y", mixUser.y);
        }

        inputStreamJson.put("input_stream_id", streamId);
        inputStreamJson.put("layout_params", layout_params);
        return inputStreamJson;
    }

    /**
     * Describes the background canvas at layer 1, sized to the whole output video and placed at
     * the origin.
     */
    private JSONObject buildCanvasInput(TRTCCloudDef.TRTCTranscodingConfig config) throws JSONException {
        if (config == null) return null;

        JSONObject layoutParams = new JSONObject();
        layoutParams.put("image_layer", 1);
        layoutParams.put("image_width", config.videoWidth);
        layoutParams.put("image_height", config.videoHeight);
        layoutParams.put("location_x", 0);
        layoutParams.put("location_y", 0);
        // A background picture URL selects input type 2; otherwise type 3 is used with a black
        // fill colour.
        if (!TextUtils.isEmpty(config.backgroundPicUrl)) {
            layoutParams.put("input_type", 2);
            layoutParams.put("picture_url", config.backgroundPicUrl);
        } else {
            layoutParams.put("input_type", 3);
            layoutParams.put("color", "0x000000");
        }

        JSONObject result = new JSONObject();
        result.put("input_stream_id", "canvas1");
        result.put("layout_params", layoutParams);

        return result;
    }

    /**
     * 构建数据包中 input_stream_list 成员的内容
     */
    private JSONArray buildInputStreamList() throws JSONException {
        JSONArray inputList = new JSONArray();
        // Layer 1 is kept for the canvas, so users take layers 2, 3 and so on in their sorted
        // order; users with zOrders 1 and 5 get layers 2 and 3.
        int zOrder = 1;

        // mixConfig itself is dereferenced here, so this runs only after applyMixConfig has stored
        // a config.
        if (mixConfig.mixUsers != null) {
            inputList.put(buildCanvasInput(mixConfig));
            zOrder++;
            for (TRTCCloudDef.TRTCMixUser mixUser : mixConfig.mixUsers) {
                inputList.put(buildInputStream(buildStreamId(mixUser.roomId, mixUser.userId), zOrder++,mixUser));
            }
        }
        return inputList;
    }

    /**
     * 构建 output_param 成员的内容
     */
    public JSONObject buildOutputParam() throws JSONException {
        JSONObject outputParamJson = new JSONObject();
        // The mixed output reuses the host's own stream id.
        outputParamJson.put("output_stream_id", buildStreamId(hostRoomId, hostUserId));
        outputParamJson.put("output_stream_type", 0);
        // A zero in any of these numeric fields leaves its key out of the output parameters.
        if (mixConfig.videoBitrate != 0)
            outputParamJson.put("output_stream_bitrate", mixConfig.videoBitrate);
        if (mixConfig.videoGOP != 0)
            outputParamJson.put("output_stream_gop", mixConfig.videoGOP);
        if (mixConfig.videoFramerate != 0)
            outputParamJson.put("output_stream_frame_rate", mixConfig.videoFramerate);
        if (mixConfig.audioSampleRate != 0)
            outputParamJson.put("output_audio_sample_rate", mixConfig.audioSampleRate);
        if (mixConfig.audioBitrate != 0)
            outputParamJson.put("output_audio_bitrate", mixConfig.audioBitrate);
        if (mixConfig.audioChannels != 0)
            outputParamJson.put("output_audio_channels", mixConfig.audioChannels);
        // With no extra info an empty JSON object string is sent as output_sei.
        if (mixConfig.mixExtraInfo != null) {
            outputParamJson.put("output_sei", mixConfig.mixExtraInfo);
        } else {
            outputParamJson.put("output_sei", "{}");
        }
        return outputParamJson;
    }

    private String buildAddPublisherData(String streamUrl) {
        JSONObject result = new JSONObject();
        try {
            result.put("interface", "add_relay_stream_url");
            result.put("timestamp", getTimestamp());
            // Post-increment: this body gets the current value and the next builder gets the one
            // after it.
            result.put("event_id", eventId++);
            result.put("appid", appId);
            result.put("path", "live");
            result.put("domain", bizId + ".live.push.com");
            String streamId = buildStreamId(hostRoomId, hostUserId);
            result.put("stream_id", streamId);
            result.put("dest_stream_url", streamUrl);
            // ext_args is sent as a JSON string nested inside the body, for example
            // {"room_id":"r"} as text, not as a JSON object.
            String extArgs = buildExtArgs();
            result.put("ext_args", extArgs);
        } catch (JSONException e) {
            TXCLog.e(TAG, "getAddPublisherData->generate json failed: " + e.toString());
        }
        return result.toString();
    }

    private String buildExtArgs() throws JSONException {
        JSONObject extArgs = new JSONObject();
        extArgs.put("room_id", hostRoomId);
        return extArgs.toString();
    }

    private String buildRemovePublisherData() {
        JSONObject result = new JSONObject();
        try {
            result.put("interface", "remove_relay_stream_url");
            result.put("timestamp", getTimestamp());
            result.put("event_id", eventId++);
            result.put("appid", appId);
            result.put("path", "live");
            result.put("domain", bizId + ".live.push.com");
            String streamId = buildStreamId(hostRoomId, hostUserId);
            result.put("stream_id", streamId);

        } catch (JSONException e) {
            TXCLog.e(TAG, "getRemovePublisherData->generate json failed: " + e.toString());
        }
        return result.toString();
    }

    private String buildMixStreamData() {
        JSONObject postDataJson = new JSONObject();
        try {
            postDataJson.put("interface", "set_live_mix_transcoding");
            postDataJson.put("timestamp", getTimestamp());
            postDataJson.put("event_id", eventId++);
            postDataJson.put("appid", appId);
            postDataJson.put("path", "live");
            postDataJson.put("domain", bizId + ".live.push.com");
            // The session id is the MD5 of the already hashed host stream id, so start and cancel
            // requests for one host carry the same value.
            postDataJson.put("session_id", md5Hex(buildStreamId(hostRoomId, hostUserId), true));
            postDataJson.put("output_param", buildOutputParam());
            postDataJson.put("input_stream_list", buildInputStreamList());
            // Sent only with mix start; the cancel body leaves it out.
            postDataJson.put("use_mix_crop_center", 1);
        } catch (JSONException e) {
            TXCLog.e(TAG, "mixStream->generate json failed: " + e.toString());
        }
        return postDataJson.toString();
    }

    /**
     * 构建取消混流接口的数据格式
     */
    private String buildCancelMixData() {
        JSONObject postDataJson = new JSONObject();
        try {
            postDataJson.put("interface", "set_live_mix_transcoding");
            postDataJson.put("timestamp", getTimestamp());
            postDataJson.put("event_id", eventId++);
            postDataJson.put("appid", appId);
            postDataJson.put("path", "live");
            postDataJson.put("domain", bizId + ".live.push.com");
            postDataJson.put("session_id", md5Hex(buildStreamId(hostRoomId, hostUserId), true));

            JSONObject outputJson = new JSONObject();
            // The cancel body names the host stream as output and as its only input, at layer 1
            // with no size or position.
            String streamId = buildStreamId(hostRoomId, hostUserId);
            outputJson.put("output_stream_id", streamId);

            postDataJson.put("output_param", outputJson);

            JSONArray inputArray = new JSONArray();
            JSONObject inputDataJson = buildInputStream(buildStreamId(hostRoomId, hostUserId), 1, null);
            inputArray.put(inputDataJson);
            postDataJson.put("input_stream_list", inputArray);
        } catch (JSONException e) {
            TXCLog.e(TAG, "getCancelMixPostData->generate json failed: " + e.toString());
        }
        return postDataJson.toString();
    }

}
