package com.tencent.adapter;

/**
 * One user's volume, 0 to 100.
 */
public class TXIAudioVolumeInfo {
    public long userId;
    public float volume;
}
