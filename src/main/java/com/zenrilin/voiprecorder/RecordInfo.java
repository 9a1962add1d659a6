/*
 * Describes one recording whose metadata is carried entirely in its file name, laid out as
 * date-time, 5-digit sequence, A or V type letter, optional label and extension. buildFileName
 * writes that layout from the fields, and parseFileName reads it back into them; both rely on the
 * same fixed character offsets. The static helpers check, split, rename and locate such names
 * through RecordingStorage.getActive(). compareTo orders records newest first, and getThumbnail
 * pulls a frame from the media behind fileName.
 */
package com.zenrilin.voiprecorder;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.CachedDocumentFile;

import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordInfo implements Comparable<RecordInfo> {
    private static final String EXT_WAV = ".wav";
    private static final String EXT_3GP = ".3gp";
    private static final String EXT_MP4 = ".mp4";
    private static final String EXT_AMR = ".amr";
    private static final String EXT_AAC = ".aac";
    private static final String EXT_MP3 = ".mp3";
    private static final String DATE_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String TYPE_AUDIO = "A";
    private static final String TYPE_VIDEO = "V";
    private static final String SEPARATOR = "_";
    /**
     * 31 is the shortest name the layout allows: 19 date characters, a separator, 5 sequence
     * digits, a separator, the type letter and a 4-character extension, e.g.
     * 2012-01-24_02.05.23_00043_A.wav with no label.
     */
    private static final int MIN_NAME_LENGTH = 31;

    public int type;    // 1=audio, 2=video
    /**
     * Epoch milliseconds parsed from the name in the default time zone; 0 means unset or
     * unparseable and makes parseFileName fail.
     */
    public long time;
    public String label;
    public int format;  // 0=.wav, 1=.3gp, 2=.mp4, 3=.amr, 6=.aac, 31=.mp3
    public String fileName;
    /**
     * Byte length, filled only when parseFileName runs with byapp true.
     */
    public long size;
    /**
     * Written as the 5-digit zero-padded field, e.g. 43 appears as 00043.
     */
    public int sequence;
    public String note;

    public RecordInfo() {
        reset();
    }

    /**
     * Turns the 5-character sequence field into an int by dropping leading zeros before
     * Integer.parseInt, e.g. 00043 gives 43; any other length, an all-zero field or a non-numeric
     * one gives 0.
     */
    private static int parseSequence(String s) {
        int n = 0;
        if((s==null) || (s.length() != 5)) {
            return n;
        }
        String seq = null;
        for(int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            if(ch != '0') {
                seq = s.substring(i);
                break;
            }
        }
        if(seq == null) {
            return n;
        }
        try {
            n = Integer.parseInt(seq);
        }catch(Exception e) {}
        return n;
    }

    /**
     * Uses a fresh formatter on each call and returns epoch milliseconds, or 0 when parsing
     * throws, so 0 doubles as the failure value.
     */
    private static long parseTime(String s) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date d = null;
        try {
            d = formatter.parse(s);
        }catch(Exception e) {
        }
        return d != null ? d.getTime() : 0;
    }

    /**
     * True for a null handle or for one whose exists() is false, so a findFile lookup that returns
     * null counts as missing.
     */
    public static boolean isMissing(CachedDocumentFile file) {
        boolean missing = false;
        if(file == null) {
            missing = true;
        }else {
            file.getName();
            if(!file.exists()) {
                missing = true;
            }
        }
        return missing;
    }

    /**
     * Looks the name up in whichever storage getActive() currently selects, so the answer can
     * differ after RecordingStorage.reset().
     */
    public static boolean isMissingFile(String name) {
        RecordingStorage st = RecordingStorage.getActive();
        CachedDocumentFile file = st.findFile(name);
        return RecordInfo.isMissing(file);
    }

    /**
     * Maps a format code back to its extension, the inverse of the table in parseFileName; withDot
     * false strips the leading dot, e.g. 31 gives mp3, and an unknown code with withDot true
     * yields an empty string.
     */
    private static String getExtension(int format, boolean withDot) {
        String ext = "";
        if(format == 0) {
            ext = EXT_WAV;
        }else if(format == 1) {
            ext = EXT_3GP;
        }else if(format == 2) {
            ext = EXT_MP4;
        }else if(format == 3) {
            ext = EXT_AMR;
        }else if(format == 6) {
            ext = EXT_AAC;
        }else if(format == 31) {
            ext = EXT_MP3;
        }
        return !withDot ? ext.substring(1) : ext;
    }

    /**
     * Reads only the first 19 characters as the date-time and copies them into sbTime when given;
     * sbTime is cleared first, so it stays empty on the early return. Unlike parseFileName, no
     * separator or extension is checked here.
     */
    public static long parseTimeFromName(String name, StringBuilder sbTime) {
        if(sbTime != null) {
            sbTime.setLength(0);
        }
        if((name == null) || (name.length() < MIN_NAME_LENGTH)) {
            return 0;
        }
        String timeStr = name.substring(0, DATE_FORMAT.length());
        if(sbTime != null) {
            sbTime.append(timeStr);
        }
        return parseTime(timeStr);
    }

    private static String getTypeLetter(String name) {
        if((name == null) || (name.length() < MIN_NAME_LENGTH)) {
            return null;
        }
        // The type letter sits at index 26 = 19 date characters + separator + 5 sequence digits +
        // separator.
        int idx = DATE_FORMAT.length() + 1 + 5 + 1;
        return name.substring(idx, idx+1);
    }

    public static boolean isAudioFile(String name) {
        // Validating first guarantees getTypeLetter returns non-null here, and any valid name
        // whose letter is not A is therefore V.
        if(!isValidName(name)) {
            return false;
        }
        String typeStr = getTypeLetter(name);
        return typeStr.equals(TYPE_AUDIO);
    }

    /**
     * Checks only the length, a case-sensitive extension and the A/V letter, without the date
     * separators or time parsing. A name can therefore pass here yet fail parseFileName, and a
     * .WAV name passes parseFileName, which ignores case, yet fails here.
     */
    public static boolean isValidName(String name) {
        if( (name == null) || (name.length() < MIN_NAME_LENGTH) ) {
            return false;
        }else if( (!name.endsWith(EXT_WAV)) && (!name.endsWith(EXT_3GP)) && (!name.endsWith(EXT_MP4)) &&
                (!name.endsWith(EXT_AMR)) && (!name.endsWith(EXT_AAC)) && (!name.endsWith(EXT_MP3)) ) {
            return false;
        }
        String typeStr = getTypeLetter(name);
        if( (!typeStr.equals(TYPE_AUDIO)) && (!typeStr.equals(TYPE_VIDEO)) ) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null file or name and for any exception from renameTo, so callers see
     * only success or failure.
     */
    public static boolean renameFile(CachedDocumentFile file, String newName) {
        boolean renamed = false;
        if((file != null) && (newName != null)) {
            file.getName();
            try {
                renamed = file.renameTo(newName);
            }catch(Exception e) {}
        }
        return renamed;
    }

    /**
     * Resolves oldName in the active storage; a name not found there gives a null handle and thus
     * false.
     */
    public static boolean renameByPath(String oldName, String newName) {
        RecordingStorage st = RecordingStorage.getActive();
        CachedDocumentFile file = st.findFile(oldName);
        return renameFile(file, newName);
    }

    /**
     * Replaces each character found in invalidChars with the one at the same index in
     * replaceChars: brackets become parentheses and the rest become a hyphen. The underscore is
     * mapped too because it is the field separator. Both arrays must keep equal length.
     */
    private static String sanitizeName(String s) {
        char[] invalidChars = {'<', '>', ':', '"', '/', '|', '\\', '*', '?', '+', '[', ']', '#', '_'};
        char[] replaceChars = {'(', ')', '-', '-', '-',  '-',  '-',  '-', '-', '-', '(', ')', '-', '-'};
        StringBuilder sb = new StringBuilder(128);
        for(int i=0; i<s.length(); i++) {
            char chIn = s.charAt(i);
            char chOut = chIn;
            for(int j=0; j<invalidChars.length; j++) {
                if(chIn == invalidChars[j]) {
                    chOut = replaceChars[j];
                    break;
                }
            }
            sb.append(chOut);
        }
        return sb.toString();
    }

    @Override
    public int compareTo(RecordInfo info) {
        if(this.time > info.time) {
            return -1;
        }else if(this.time < info.time) {
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Builds the name parseFileName accepts, e.g. time 2012-01-24 02:05:23, sequence 43, type 1,
     * label PLAY and format 0 give 2012-01-24_02.05.23_00043_A_PLAY.wav. Any type other than 1,
     * including the reset value -1, is written as V.
     */
    public void buildFileName() {
        Date dt = new Date(this.time);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        String sTime = formatter.format(dt);
        StringBuilder sb = new StringBuilder(100);
        sb.append(sTime);
        sb.append(SEPARATOR);
        // The sequence must fill exactly 5 characters, because the type letter and the label are
        // read at fixed offsets after it.
        sb.append(BBBaseFunc.padInt(this.sequence, 5));
        sb.append(SEPARATOR);
        if(this.type == 1) {
            sb.append(TYPE_AUDIO);
        }else {
            sb.append(TYPE_VIDEO);
        }
        if((this.label != null) && (this.label.length() > 0)) {
            // The sanitized label is stored back, so the field matches the text in the name.
            this.label = sanitizeName(this.label);
            sb.append(SEPARATOR);
            sb.append(this.label);
        }
        sb.append(getExtension(this.format, true));
        this.fileName = sb.toString();
    }

    /**
     * With saf false the caller must already have given retriever its data source. With saf true
     * it is set here from the document Uri in the active storage, and a missing file or a failed
     * open returns null.
     */
    public Bitmap getThumbnail(int width, int height, MediaMetadataRetriever retriever, boolean saf) {
        boolean ok = !saf;
        if(saf) {
            RecordingStorage st = RecordingStorage.getActive();
            CachedDocumentFile file = st.findFile(this.fileName);
            if(file != null) {
                ContentResolver cr = AppContext.getContext().getContentResolver();
                try (ParcelFileDescriptor pfd = cr.openFileDescriptor(file.getUri(), "r")) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    retriever.setDataSource(fd);
                    // The descriptor is closed right after setDataSource, also when it fails; the
                    // retriever does not go on using it.
                    ok = true;
                }catch(Exception e) {}
            }
        }
        if(ok) {
            try {
                Bitmap thumb = null;
                // From API 27 the retriever scales the frame itself, asked for at 1000*1000
                // microseconds, one second in. Older versions take the default frame and stretch
                // it to exactly width by height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

                    // 0 (OPTION_PREVIOUS_SYNC) Get the nearest previous sync frame to the set position
                    // 1 (OPTION_NEXT_SYNC) Get the nearest latter sync frame to the set position.
                    // 2 (OPTION_CLOSEST_SYNC) Get the I frame closest to the set position

                    thumb = retriever.getScaledFrameAtTime(1000*1000, 0, width, height);

                }else {
                    Bitmap frame = retriever.getFrameAtTime();
                    // A null frame makes createScaledBitmap throw, and the catch turns that into a
                    // null result.
                    thumb = Bitmap.createScaledBitmap(frame, width, height, false);
                }
                return thumb;
            }catch(Exception e) {}
        }
        return null;
    }

    /**
     * -1 marks type and format as unknown. parseFileName calls this first so that values from an
     * earlier parse never survive.
     */
    public void reset() {
        this.type = -1;
        this.time = 0;
        this.label = "";
        this.format = -1;
        this.fileName = "";
        this.size = 0;
        this.sequence = 0;
        this.note = "";
    }

    /**
     * Fills the fields from a name in the layout shown below and reports whether it fits; the
     * extension match ignores case. With byapp the file must also exist in the active storage and
     * hold at least 1024 bytes, which also fills size. A failed parse can keep the fields set
     * before the failing check, and fileName always holds the given name.
     */
    public boolean parseFileName(String name, boolean byapp, boolean shallow, MediaMetadataRetriever retriever, boolean saf) {
        reset();
        this.fileName = name;

        // 2012-01-24_02.05.23_00043_A_PLAY.wav
        if((name == null) || (name.length() < MIN_NAME_LENGTH) ||
                (this.fileName.charAt(4) != '-') || (this.fileName.charAt(7) != '-') || (this.fileName.charAt(10) != '_') || (this.fileName.charAt(13) != '.') || (this.fileName.charAt(16) != '.') || (this.fileName.charAt(19) != '_') || (this.fileName.charAt(25) != '_')) {
            return false;
        }

        // The extension is taken as the last 4 characters, so only dot plus 3 letters fits.
        int idxExt = this.fileName.length() - 4;
        String sTime = this.fileName.substring(0, 19);
        String sSequence = this.fileName.substring(20, 25);
        String sType = this.fileName.substring(26, 27);
        // The label starts at 28, skipping the separator at 27. For example, ..._A_PLAY.wav
        // (length 36) gives idxExt 32 and label PLAY, while a 31-character name gives idxExt 27
        // and no label.
        String sLevel = idxExt > 28 ? this.fileName.substring(28, idxExt) : "";
        String sExt = this.fileName.substring(idxExt);

        if(sType.equals(TYPE_AUDIO)) {
            this.type = 1;
        }else if(sType.equals(TYPE_VIDEO)) {
            this.type = 2;
        }else {
            return false;
        }
        this.time = parseTime(sTime);
        if(this.time == 0) {
            return false;
        }
        this.label = sLevel;
        if(sExt.equalsIgnoreCase(EXT_WAV)) {
            this.format = 0;
        }else if(sExt.equalsIgnoreCase(EXT_3GP)) {
            this.format = 1;
        }else if(sExt.equalsIgnoreCase(EXT_MP4)) {
            this.format = 2;
        }else if(sExt.equalsIgnoreCase(EXT_AMR)) {
            this.format = 3;
        }else if(sExt.equalsIgnoreCase(EXT_AAC)) {
            this.format = 6;
        }else if(sExt.equalsIgnoreCase(EXT_MP3)) {
            this.format = 31;
        }else {
            return false;
        }
        if(byapp) {
            RecordingStorage st = RecordingStorage.getActive();
            CachedDocumentFile file = st.findFile(this.fileName);
            if(file == null) {
                return false;
            }
            this.size = file.getLength();
            if(this.size < 1024) {
                return false;
            }
        }
        this.sequence = parseSequence(sSequence);

        return true;
    }
}
