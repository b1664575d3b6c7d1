// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the room's members by user id, with tiny ids, mute bits
// and each member's render.
package com.tencent.trtc.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TRTCRoomInfo {
    static final int MUTE_AUDIO = 1;
    static final int MUTE_MAIN_VIDEO = 2;

    public volatile String userId = "";
    public volatile int sdkAppId;
    private final Map<String, UserInfo> users = new LinkedHashMap<>();

    public interface UserAction {
        void accept(String userID, UserInfo info);
    }

    public static class UserInfo {
        public long tinyID;
        public String strTinyID;
        public String userID;
        public int streamType;
        public int mixus;
        public RenderAndDec render = new RenderAndDec();
    }

    public static boolean isMuteAudio(int mixus) {
        return (mixus & MUTE_AUDIO) != 0;
    }

    public static boolean isMuteMainVideo(int mixus) {
        return (mixus & MUTE_MAIN_VIDEO) != 0;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized UserInfo getUser(String userID) {
        return users.get(userID);
    }

    public synchronized String getUserIdByTinyId(long tinyID) {
        for (UserInfo user : users.values()) {
            if (user.tinyID == tinyID) {
                return user.userID;
            }
        }
        return null;
    }

    public synchronized int getUserListSize() {
        return users.size();
    }

    /** Runs over a copy, so the action may change the members. */
    public void forEachUser(UserAction action) {
        ArrayList<UserInfo> copy;
        synchronized (this) {
            copy = new ArrayList<>(users.values());
        }
        for (UserInfo user : copy) {
            action.accept(user.userID, user);
        }
    }

    synchronized void addUser(UserInfo user) {
        users.put(user.userID, user);
    }

    synchronized UserInfo removeUser(String userID) {
        return users.remove(userID);
    }

    synchronized void clearUsers() {
        users.clear();
    }
}
