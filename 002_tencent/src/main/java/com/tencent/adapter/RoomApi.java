package com.tencent.adapter;

/**
 * The room calls that TrtcRoomAdapter offers through this interface.
 */
public interface RoomApi {
    void setAudioMode(int audioMode);

    void playMusicWithUrl(String musicPath, boolean publish, int repeat);

    void playEffectWithId(int musicID, String path, boolean publish, boolean loop);

    void connectOtherRoom(String roomName, long userId);

    void disconnectOtherRoom();
}
