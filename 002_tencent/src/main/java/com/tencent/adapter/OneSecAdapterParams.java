package com.tencent.adapter;

/**
 * What TrtcRoomAdapter.joinRoom needs to enter a room.
 */
public class OneSecAdapterParams {
    public long userId;
    public String roomName;
    /** 1 publishes local audio and video, 2 does not. */
    public int roomRole = 2;
    public int bizId;
    public int appId;
    public long sdkAppId;
    public byte[] privateMapKey = new byte[0];
    public String userSig;
}
