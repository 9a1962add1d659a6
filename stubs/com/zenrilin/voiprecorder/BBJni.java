/*
 * STAND-IN: the Java side of the app's native library, whose native code is not here. It acts as
 * on an unrooted phone with the library installed and nothing paid: no root-side server (so no
 * call-audio stream and no privileged file commands), unpaid licence answers and a payload check
 * that always refuses. MP3 encoding is real, through the jump3r LAME port.
 */
package com.zenrilin.voiprecorder;

import android.os.Process;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.ShellUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Gives fixed answers for library state, licence and call-audio queries, with no-op setters, and
 * caches a root check that needs both an su binary at a known path and "id -u" under su printing
 * 0. MP3 output is the one working path, and it needs calls in order: t0, then v0 for each PCM
 * buffer, then u0. t0 first closes any earlier encoder through u0, wraps the raw descriptor number
 * in a stream, and sets up jump3r for 128 kbps at quality 5 with no ID3 or VBR tag. If that
 * wrapping fails, no encoder is made and v0 drops its data. v0 widens each 16-bit little-endian
 * sample to an int shifted left by 16, and for mono copies the left channel to the right. u0
 * flushes and closes the encoder, and closes the file only when ownsFile was set. All of this
 * shares static state under the class lock.
 */
public class BBJni {
    private static final String[] DEVICE_SU_PATHS = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/su/bin/su"};
    private static Boolean rooted;
    private static int checksum;
    private static boolean forceMicrophone = true;
    private static boolean forceSystemInternal = true;

    // --- library state ---
    public static boolean isAvailable() { return true; }
    public static boolean E() { return true; }
    public static boolean D0() { return true; }
    public static void initialize() { }
    public static void Z() { }
    public static boolean B() { return false; }
    public static boolean j0() { return false; }
    public static String A() { return ""; }
    public static String m() { return ""; }
    public static String s() { return ""; }
    public static String i0() { return ""; }
    public static boolean isNativeMode() { return forceMicrophone; }
    public static boolean isSystemInternalMode() { return forceSystemInternal; }
    public static boolean getForceMicrophone() { return forceMicrophone; }
    public static boolean setForceMicrophone(boolean value) { forceMicrophone = value; return true; }
    public static boolean getForceSystemInternal() { return forceSystemInternal; }
    public static boolean setForceSystemInternal(boolean value) { forceSystemInternal = value; return true; }

    /** Sets the calling thread's priority. */
    public static int M0(int priority) {
        try {
            Process.setThreadPriority(priority);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Reads a system property. */
    public static String m0(String name) {
        return BBBaseFunc.getSystemProperty(name);
    }

    // --- root: only where the device's su runs ---
    public static synchronized boolean C() {
        if (rooted == null) {
            boolean found = false;
            for (String p : DEVICE_SU_PATHS) {
                found |= new File(p).exists();
            }
            ArrayList<String> out = new ArrayList<>();
            rooted = found && ShellUtils.runSingleCommand(true, "id -u", out, 1) == 0
                    && out.size() > 0 && out.get(0).trim().equals("0");
        }
        return rooted;
    }
    public static boolean D() { return C(); }
    /** The root-side server's version; 0 when it is not there. */
    public static int[] i() { return new int[] {0}; }
    public static void O() { }
    public static void V0(boolean value) { }
    /** Privileged file commands go through the root-side server: none here. */
    public static int P(String command) { return -1; }
    public static String R(String command, int maxLength) { return ""; }
    public static int S(String command) { return -1; }
    public static int X(String path, boolean keep, String suffix) { return 0; }
    public static int dumpLog(String name) { return -1; }

    // --- licence: unpaid, and the server's payload is always refused ---
    public static int g0() { return 0; }
    public static void E0(String payload) { }
    public static boolean H0() { return false; }
    public static int B0() { return 0; }
    public static boolean C0() { return false; }
    public static boolean e0() { return false; }
    public static boolean d0() { return false; }
    public static int h0() { return checksum; }
    public static void F0(int value) { checksum = value; }
    public static void t(int pro, int acknowledged, int pending) { }

    // --- session hooks and the audio route ---
    public static void A0() { }
    public static void y0(int sessionId) { }
    public static void z0(int sessionId) { }
    public static void Y() { }
    public static void n(boolean a2dp) { }
    public static void o(boolean speaker) { }
    public static void p(float volume) { }
    public static int f0(int streamType) { return 0; }

    // --- the call-audio stream: no source without the root-side server ---
    public static boolean t() { return false; }
    public static void x(boolean recording) { }
    public static void v(int audioSource, int sampleRate, int channelCount, int microphoneVolume, int systemInternalVolume, int whenSpeakerOn) { }
    public static int w(boolean forFocus, boolean force) { return -1; }
    public static int u(byte[] buffer, int size, int sourceId) { return -1; }

    // --- MP3 through jump3r ---
    private static Lame lame;
    private static LameGlobalFlags flags;
    private static FileOutputStream mp3Out;
    private static boolean mp3OwnsFile;
    private static int mp3Channels;
    private static byte[] mp3Buffer;

    public static synchronized void t0(int fd, boolean ownsFile, int sampleRate, int channels, int bufferSize) {
        u0();
        // Like the native encoder, it writes to the raw descriptor number itself (no dup).
        try {
            FileDescriptor raw = new FileDescriptor();
            java.lang.reflect.Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(raw, fd);
            mp3Out = new FileOutputStream(raw);
        } catch (ReflectiveOperationException e) {
            return;
        }
        mp3OwnsFile = ownsFile;
        lame = new Lame();
        GetAudio gaud = new GetAudio();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        gaud.setModules(parse, mpg);
        parse.setModules(ver, id3, p);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.brate = 128;
        flags.quality = 5;
        flags.write_id3tag_automatic = false;
        flags.bWriteVbrTag = false;
        lame.lame_init_params(flags);
        mp3Channels = channels;
        mp3Buffer = new byte[Math.max(8192, bufferSize * 2 + 7200)];
    }

    /** Encodes 16-bit little-endian PCM and writes the MP3 frames. */
    public static synchronized void v0(byte[] pcm, int length) {
        if (lame == null) {
            return;
        }
        int frames = length / (2 * mp3Channels);
        int[] left = new int[frames];
        int[] right = new int[frames];
        for (int i = 0; i < frames; i++) {
            int o = i * 2 * mp3Channels;
            left[i] = (short) ((pcm[o] & 0xff) | (pcm[o + 1] << 8)) << 16;
            right[i] = mp3Channels == 2 ? (short) ((pcm[o + 2] & 0xff) | (pcm[o + 3] << 8)) << 16 : left[i];
        }
        int needed = frames * 5 / 4 + 7200;
        if (mp3Buffer.length < needed) {
            mp3Buffer = new byte[needed];
        }
        int n = lame.lame_encode_buffer_int(flags, left, right, frames, mp3Buffer, 0, mp3Buffer.length);
        write(n);
    }

    public static synchronized void u0() {
        if (lame != null) {
            write(lame.lame_encode_flush(flags, mp3Buffer, 0, mp3Buffer.length));
            lame.lame_close(flags);
            lame = null;
        }
        try {
            if (mp3Out != null && mp3OwnsFile) {
                mp3Out.close();
            }
        } catch (IOException ignored) {
        }
        mp3Out = null;
    }

    private static void write(int n) {
        if (n > 0 && mp3Out != null) {
            try {
                mp3Out.write(mp3Buffer, 0, n);
            } catch (IOException ignored) {
            }
        }
    }
}
