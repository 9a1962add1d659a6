/*
 * Holds fixed tag strings and static helpers that pass a name to BBBaseFunc.configureNative with
 * both boolean arguments true. The name is passed unchanged, with "*" appended, or with "#"
 * appended; flushEvents instead calls BBBaseFunc.initNative with no arguments.
 */
package com.zenrilin.base;

/**
 * Each value matches its constant's name without the _TAG suffix, except the BBIS tags, whose last
 * part is mixed case: BBIS_CR_TAG is "BBIS_Cr", so callers should pass the constants rather than
 * retype the strings.
 */
public class EventTags {

    public static final String RS_HMS_TAG = "RS_HMS";
    public static final String RS_HMW_TAG = "RS_HMW";
    public static final String RS_WSS_TAG = "RS_WSS";
    public static final String RS_WSE_TAG = "RS_WSE";
    public static final String BBSL_TAG = "BBSL";
    public static final String ASM_START_TAG = "ASM_START";
    public static final String ASM_STOP_TAG = "ASM_STOP";
    public static final String ASS_START_TAG = "ASS_START";
    public static final String ASS_STOP_TAG = "ASS_STOP";
    public static final String ASS_PRES_TAG = "ASS_PRES";
    public static final String AE_START_TAG = "AE_START";
    public static final String AE_STOP_TAG = "AE_STOP";
    public static final String WAV_START_TAG = "WAV_START";
    public static final String WAV_STOP_TAG = "WAV_STOP";
    public static final String MP3_START_TAG = "MP3_START";
    public static final String MP3_STOP_TAG = "MP3_STOP";
    public static final String AMR_START_TAG = "AMR_START";
    public static final String AMR_STOP_TAG = "AMR_STOP";
    public static final String VSS_START_TAG = "VSS_START";
    public static final String VSS_STOP_TAG = "VSS_STOP";
    public static final String VSS_CVD_TAG = "VSS_CVD";
    public static final String VE_START_TAG = "VE_START";
    public static final String VE_STOP_TAG = "VE_STOP";
    public static final String MP4_START_TAG = "MP4_START";
    public static final String MP4_STOP_TAG = "MP4_STOP";
    public static final String BBMR_START_TAG = "BBMR_START";
    public static final String BBMR_STOP_TAG = "BBMR_STOP";
    public static final String BBIS_CR_TAG = "BBIS_Cr";
    public static final String BBIS_DE_TAG = "BBIS_De";
    public static final String BBIS_SC_TAG = "BBIS_SC";

    static public void logEvent(String eventName) {

        BBBaseFunc.configureNative(eventName, true, true);

    }

    /**
     * For example, ASM_START_TAG is passed as "ASM_START*"; a null name becomes "null*" through
     * string concatenation.
     */
    static public void logEventWildcard(String eventName) {

        BBBaseFunc.configureNative(eventName + "*", true, true);

    }

    /**
     * For example, ASS_PRES_TAG is passed as "ASS_PRES#".
     */
    static public void logEventMarked(String eventName) {

        BBBaseFunc.configureNative(eventName + "#", true, true);

    }

    static public void flushEvents() {

        BBBaseFunc.initNative();

    }

}
