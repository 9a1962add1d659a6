/*
 * Holds MIME type strings, a fixed table of video resolutions with their bitrates, and cached
 * audio sample rate probes. Each table row holds width, height, low bitrate, high bitrate and
 * step, with the longer side first. Resolutions are passed around as row indices, which the
 * getters use without bounds checks, so isValidResolution guards them. The default resolution is
 * the row closest to the screen size, and the maximum index is that row capped at 23.
 * getElapsedMicros supplies the microsecond clock used for the audio sources' timestamps.
 */
package com.zenrilin.av;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;

import com.zenrilin.base.BBBaseFunc;

public class MediaUtils {
    public static final String MIME_EAC3 = "audio/eac3";
    public static final String MIME_MP4 = "video/mp4";
    public static final String MIME_WAV = "audio/x-wav";
    public static final String MIME_OGG = "application/ogg";
    public static final String MIME_MATROSKA = "video/x-matroska";
    public static final String MIME_MP2TS = "video/mp2ts";
    public static final String MIME_AVI = "video/avi";
    public static final String MIME_MPEG2_PS = "video/mp2p";
    public static final String MIME_WVM = "video/wvm";
    public static final String MIME_3GPP_TEXT = "text/3gpp-tt";
    public static final String MIME_SUBRIP = "application/x-subrip";
    public static final String MIME_VTT = "text/vtt";
    public static final String MIME_CEA_608 = "text/cea-608";
    public static final String MIME_ID3V4 = "application/x-id3v4";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_VP8 = "video/x-vnd.on2.vp8";
    public static final String MIME_VP9 = "video/x-vnd.on2.vp9";
    public static final String MIME_AVC = "video/avc";
    public static final String MIME_HEVC = "video/hevc";
    public static final String MIME_MPEG4_ES = "video/mp4v-es";
    public static final String MIME_3GPP_VIDEO = "video/3gpp";
    public static final String MIME_MPEG2_VIDEO = "video/mpeg2";
    public static final String MIME_RAW_VIDEO = "video/raw";
    public static final String MIME_3GPP_AUDIO = "audio/3gpp";
    public static final String MIME_AMR_WB = "audio/amr-wb";
    public static final String MIME_MPEG_AUDIO = "audio/mpeg";
    public static final String MIME_MPEG_L1 = "audio/mpeg-L1";
    public static final String MIME_MPEG_L2 = "audio/mpeg-L2";
    public static final String MIME_MIDI = "audio/midi";
    public static final String MIME_AAC_LATM = "audio/mp4a-latm";
    public static final String MIME_QCELP = "audio/qcelp";
    public static final String MIME_VORBIS = "audio/vorbis";
    public static final String MIME_OPUS = "audio/opus";
    public static final String MIME_G711_ALAW = "audio/g711-alaw";
    public static final String MIME_G711_MLAW = "audio/g711-mlaw";
    public static final String MIME_RAW_AUDIO = "audio/raw";
    public static final String MIME_FLAC = "audio/flac";
    public static final String MIME_AAC_ADTS = "audio/aac-adts";
    public static final String MIME_GSM = "audio/gsm";
    public static final String MIME_AC3 = "audio/ac3";

    /**
     * Rows are in order of growing width; the last three columns are given as multiples of 1024
     * and are read by getLowBitrate, getHighBitrate and getResolutionStep.
     */
    private static final int[][] RESOLUTION_TABLE = {
            {280, 280, 512 * 1024, 640 * 1024, 64 * 1024},
            {320, 240, 512 * 1024, 640 * 1024, 64 * 1024},
            {400, 240, 512 * 1024, 640 * 1024, 64 * 1024},
            {432, 240, 512 * 1024, 640 * 1024, 64 * 1024},
            {480, 320, 512 * 1024, 640 * 1024, 64 * 1024},
            {640, 360, 640 * 1024, 960 * 1024, 64 * 1024},
            {640, 480, 640 * 1024, 960 * 1024, 64 * 1024},
            {720, 480, 960 * 1024, 1024 * 1024, 64 * 1024},
            {720, 576, 960 * 1024, 1024 * 1024, 64 * 1024},
            {800, 480, 960 * 1024, 1024 * 1024, 64 * 1024},
            {800, 600, 960 * 1024, 1024 * 1024, 64 * 1024},
            {848, 480, 1024 * 1024, 1536 * 1024, 64 * 1024},
            {864, 480, 1024 * 1024, 1536 * 1024, 64 * 1024},
            {960, 540, 1024 * 1024, 1536 * 1024, 64 * 1024},
            {960, 600, 1024 * 1024, 1536 * 1024, 64 * 1024},
            {960, 640, 1024 * 1024, 1536 * 1024, 64 * 1024},
            {1024, 576, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1024, 600, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1024, 768, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1024, 770, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1024, 960, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1080, 607, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1152, 720, 1536 * 1024, 2176 * 1024, 64 * 1024},
            {1280, 720, 2176 * 1024, 3072 * 1024, 128 * 1024},
            {1280, 768, 2176 * 1024, 3072 * 1024, 128 * 1024},
            {1280, 800, 2176 * 1024, 3072 * 1024, 128 * 1024},
            {1280, 960, 2176 * 1024, 3072 * 1024, 128 * 1024},
            {1360, 768, 3072 * 1024, 3584 * 1024, 128 * 1024},
            {1366, 768, 3072 * 1024, 3584 * 1024, 128 * 1024},
            {1440, 904, 3072 * 1024, 3584 * 1024, 128 * 1024},
            {1600, 900, 3584 * 1024, 4096 * 1024, 128 * 1024},
            {1600, 1200, 3584 * 1024, 4096 * 1024, 128 * 1024},
            {1920, 1080, 4096 * 1024, 8192 * 1024, 128 * 1024},
            {1920, 1152, 4096 * 1024, 8704 * 1024, 128 * 1024},
            {1920, 1200, 4096 * 1024, 9728 * 1024, 128 * 1024},
            {2048, 1563, 3584 * 1024, 10240 * 1024, 128 * 1024},
            {2160, 1080, 3584 * 1024, 10240 * 1024, 128 * 1024},
            {2280, 1080, 3584 * 1024, 11264 * 1024, 128 * 1024},
            {2436, 1125, 4096 * 1024, 12288 * 1024, 128 * 1024},
            {2500, 1600, 4096 * 1024, 13312 * 1024, 128 * 1024},
            {2560, 1440, 8192 * 1024, 13312 * 1024, 128 * 1024},
            {2560, 1600, 8704 * 1024, 13312 * 1024, 128 * 1024},
            {2960, 1440, 9728 * 1024, 14336 * 1024, 128 * 1024}
    };

    /**
     * Read once when the class loads; elements 0 and 1 are used as the two screen dimensions in
     * either order.
     */
    private static final int[] SCREEN_SIZE = BBBaseFunc.getScreenSize(true);
    /**
     * -1 and 0 in these caches mean not yet computed; once set, the values are never recomputed.
     */
    private static int cachedDefaultResolution = -1;
    private static int cachedMaxResolutionIndex = -1;
    private static int cachedOutputRate = 0;
    private static int cachedInputRate = 0;

    public static boolean isValidResolution(int resolution) {
        // Valid indices run from 0 to 42, one per table row.
        return resolution >= 0 && resolution < RESOLUTION_TABLE.length;
    }

    public static long getElapsedMicros() {
        // elapsedRealtimeNanos is monotonic and counts time spent in deep sleep, so timestamps
        // stay comparable across a device sleep.
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    public static int getDefaultResolution() {
        if (cachedDefaultResolution == -1) {
            cachedDefaultResolution = findClosestResolution(SCREEN_SIZE[0], SCREEN_SIZE[1]);
        }
        return cachedDefaultResolution;
    }

    public static int getResolutionStep(int resolution) {
        // The step is 64 * 1024 up to index 22 and 128 * 1024 from index 23, the 1280 X 720 row,
        // on.
        return RESOLUTION_TABLE[resolution][4];
    }

    public static String[] getResolutionLabels(String suffix) {
        String[] labels = new String[RESOLUTION_TABLE.length];
        for (int i = 0; i < RESOLUTION_TABLE.length; i++) {
            // Labels read as, for example, 1280 X 720; the maximum-index row also gets the suffix
            // in parentheses, as in 1280 X 720 (suffix).
            labels[i] = RESOLUTION_TABLE[i][0] + " X " + RESOLUTION_TABLE[i][1];
        }
        int defaultIdx = getMaxResolutionIndex();
        if (defaultIdx >= 0) {
            labels[defaultIdx] += " (" + suffix + ")";
        }
        return labels;
    }

    public static int getResolutionWidth(int resolution) {
        return RESOLUTION_TABLE[resolution][0];
    }

    public static String[] getResolutionIndices() {
        String[] indices = new String[RESOLUTION_TABLE.length];
        for (int i = 0; i < RESOLUTION_TABLE.length; i++) {
            // The index strings 0 to 42 line up one for one with the labels from
            // getResolutionLabels.
            indices[i] = String.valueOf(i);
        }
        return indices;
    }

    public static int findClosestResolution(int width, int height) {
        int mainDim, secondaryDim;
        // The comparison ignores orientation: the larger given dimension is matched against the
        // table width.
        if (width > height) {
            mainDim = width;
            secondaryDim = height;
        } else {
            mainDim = height;
            secondaryDim = width;
        }

        int bestIdx = -1;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < RESOLUTION_TABLE.length; i++) {
            // Distance is the sum of the absolute differences; a 2340 by 1080 screen gives 60 for
            // 2280 X 1080 (index 37) and 141 for 2436 X 1125, so index 37 wins.
            int diff = Math.abs(mainDim - RESOLUTION_TABLE[i][0]) + Math.abs(secondaryDim - RESOLUTION_TABLE[i][1]);
            // Strict less-than keeps the earliest row on a tie.
            if (diff < minDiff) {
                bestIdx = i;
                minDiff = diff;
            }
        }
        return bestIdx;
    }

    public static int getHighBitrate(int resolution) {
        return RESOLUTION_TABLE[resolution][3];
    }

    public static int getLowBitrate(int resolution) {
        return RESOLUTION_TABLE[resolution][2];
    }

    public static int getResolutionHeight(int resolution) {
        return RESOLUTION_TABLE[resolution][1];
    }

    public static int getInputSampleRate() {
        if (cachedInputRate == 0) {
            // Rates are probed in this order and the first that reports a positive minimum buffer
            // for mono 16-bit input wins, so 16000 is chosen whenever it is supported.
            int[] rates = {16000, 8000, 11025, 22050, 32000, 44100, 48000};
            for (int i = 0; i < rates.length && cachedInputRate == 0; i++) {
                if (AudioRecord.getMinBufferSize(rates[i], AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) > 0) {
                    cachedInputRate = rates[i];
                }
            }
            if (cachedInputRate == 0) {
                // If no rate is accepted, the fallback is 8000 on an emulator and 16000 otherwise.
                cachedInputRate = BBBaseFunc.isEmulator() ? 8000 : 16000;
            }
        }
        return cachedInputRate;
    }

    public static int getOutputSampleRate(AudioManager manager) {
        // Only the first call's manager is consulted; later calls return the cached rate.
        if (cachedOutputRate == 0) {
            // The property is parsed as a decimal string; if it is missing or not a number,
            // valueOf throws, the cache stays 0 and 44100 is used.
            String prop = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            try {
                cachedOutputRate = Integer.valueOf(prop);
            } catch (Exception e) {}
            if (cachedOutputRate == 0) {
                cachedOutputRate = 44100;
            }
        }
        return cachedOutputRate;
    }

    public static int getMaxResolutionIndex() {
        if (cachedMaxResolutionIndex == -1) {
            cachedMaxResolutionIndex = getDefaultResolution();
            // Capped at index 23, the 1280 X 720 row, so a 1920 X 1080 screen (index 32) still
            // yields 23.
            if (cachedMaxResolutionIndex > 23) {
                cachedMaxResolutionIndex = 23;
            }
        }
        return cachedMaxResolutionIndex;
    }
}
