package com.tencent.adapter;

/**
 * Level of 16-bit PCM samples in tenths: the RMS against full scale, 0 to 1000.
 */
public class VolumeMeter {
    public int calculateVolume(short[] samples, int length) {
        if (length <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += samples[i] * samples[i];
        }
        return (int) Math.min(1000, Math.sqrt(sum / length) * 1000 / 32767);
    }
}
