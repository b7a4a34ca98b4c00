/*
 * Wraps a native handle and asks native methods for the audio formats a stream offers, and for the
 * bit resolutions, channel counts and sample rates under one format, copying each returned int
 * array into a new list. queryConfig turns a nonzero native result into a UACAudioConfig that also
 * carries the stream interface handle. Every query first checks that the native handle is nonzero,
 * so a zero handle gives empty lists or null and makes no native call.
 */
package com.serenegiant.usb;

import java.util.ArrayList;
import java.util.List;

public class UACStreamConfig {
    protected long mNativePtr;
    /**
     * Stays 0 when the one-argument constructor is used; it is only handed on to configs built by
     * queryConfig.
     */
    protected long mStreamIfPtr;

    public UACStreamConfig(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public UACStreamConfig(long nativePtr, long streamIfPtr) {
        mNativePtr = nativePtr;
        mStreamIfPtr = streamIfPtr;
    }

    private native int[] nativeGetAudioFormats(long nativePtr);
    private native int[] nativeGetBitResolutions(long nativePtr, int format);
    private native int[] nativeGetChannelCounts(long nativePtr, int format);
    private native int[] nativeGetSampleRates(long nativePtr, int format);
    private native long nativeQueryConfig(long nativePtr, int bitResolution, int channelCount, int sampleRate);

    /**
     * Never returns null: a zero handle, a null array or an empty array all give an empty list,
     * and each call builds a fresh list.
     */
    public List<Integer> getAudioFormats() {
        List<Integer> list = new ArrayList<>();
        if (mNativePtr != 0) {
            int[] formats = nativeGetAudioFormats(mNativePtr);
            if (formats != null && formats.length > 0) {
                for (int format : formats) {
                    list.add(format);
                }
            }
        }
        return list;
    }

    public List<Integer> getBitResolutions(int format) {
        List<Integer> list = new ArrayList<>();
        if (mNativePtr != 0) {
            int[] reso = nativeGetBitResolutions(mNativePtr, format);
            if (reso != null) {
                for (int resolution : reso) {
                    list.add(resolution);
                }
            }
        }

        return list;
    }

    public List<Integer> getChannelCounts(int format) {
        List<Integer> list = new ArrayList<>();
        if (mNativePtr != 0) {
            int[] counts = nativeGetChannelCounts(mNativePtr, format);
            if (counts != null) {
                for (int count : counts) {
                    list.add(count);
                }
            }
        }

        return list;
    }

    public List<Integer> getSampleRates(int format) {
        List<Integer> list = new ArrayList<>();
        if (mNativePtr != 0) {
            int[] rates = nativeGetSampleRates(mNativePtr, format);
            if (rates != null) {
                for (int rate : rates) {
                    list.add(rate);
                }
            }
        }

        return list;
    }

    /**
     * Returns null both when the handle is 0 and when the native query yields 0, so callers must
     * check for null.
     */
    public UACAudioConfig queryConfig(int format, int channelCount, int sampleRateIndex) {
        if (mNativePtr != 0) {
            long audioPtr = nativeQueryConfig(mNativePtr, format, channelCount, sampleRateIndex);
            if (audioPtr != 0) {
                return new UACAudioConfig(audioPtr, mStreamIfPtr);
            }
        }

        return null;
    }
}
