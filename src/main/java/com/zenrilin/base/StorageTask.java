/*
 * The recording folder, stored as a drive type, a path and a tree URI. encode() writes these as
 * three newline-separated fields, and the String constructor reads them back. The constructor
 * fills in a missing path for each drive and builds the root document once. Path drives reach
 * files through java.io.File, while drive 2 goes through the document tree and the
 * ContentResolver. Lookup, creation and opening all branch on that split, and moveFile copies
 * between any two folders through content URIs.
 */
package com.zenrilin.base;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The recording folder on one of its drives: 0 a path, 1 the secondary storage, 2 a document tree,
 * 3 the app's own folder. Files are reached through the folder's document, whatever the drive.
 */
public class StorageTask {
    private static final String SEPARATOR = "\n";

    public final int type;
    public final String path;
    public final String treeUri;
    public final CachedDocumentFile rootDocument;

    /** Reads back what encode() wrote; a bare path is a drive 0 folder. */
    public StorageTask(String encoded) {
        // Example: "0\n/a\n" gives type 0, path /a and no tree URI. A text without a newline is a
        // type 0 path as a whole. Null or empty gives type -1, which builds no root document.
        this(decodeType(encoded), decodePart(encoded, 1), decodePart(encoded, 2));
    }

    public StorageTask(int type, String path, String treeUri) {
        // Drives 1 and 3 without a path fall back to the secondary storage path or the app files
        // path; drive 2 uses its tree URI as its path.
        if (type == 1 && path == null) {
            path = BBBaseFunc.getSecondaryStoragePath();
        } else if (type == 3 && path == null) {
            path = BBBaseFunc.getExternalFilesPath();
        }
        if (type == 2 && path == null) {
            path = treeUri;
        }
        this.type = type;
        this.path = path;
        this.treeUri = treeUri;
        CachedDocumentFile root = null;
        try {
            if (type == 2) {
                if (treeUri != null && treeUri.length() > 0) {
                    root = CachedDocumentFile.fromTreeUri(AppContext.getContext(), Uri.parse(treeUri));
                }
            } else if (type >= 0 && path != null && path.length() > 0) {
                root = CachedDocumentFile.fromFile(new File(path));
            }
        } catch (Exception ignored) {
            root = null;
        }
        this.rootDocument = root;
    }

    private static int decodeType(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return -1;
        }
        if (!encoded.contains(SEPARATOR)) {
            return 0;
        }
        try {
            // A non-numeric first field gives -1, as an empty text does.
            return Integer.parseInt(encoded.substring(0, encoded.indexOf(SEPARATOR)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String decodePart(String encoded, int index) {
        if (encoded == null || encoded.length() == 0) {
            return null;
        }
        if (!encoded.contains(SEPARATOR)) {
            return index == 1 ? encoded : null;
        }
        // The limit -1 keeps empty trailing fields, so "0\n/a\n" splits into three parts and its
        // empty tree URI reads back as null.
        String[] parts = encoded.split(SEPARATOR, -1);
        return (parts.length > index && parts[index].length() > 0) ? parts[index] : null;
    }

    public String encode() {
        return type + SEPARATOR + (path == null ? "" : path) + SEPARATOR + (treeUri == null ? "" : treeUri);
    }

    /** The folder's document, null where the drive has none. */
    public CachedDocumentFile getDocumentTree() {
        return rootDocument;
    }

    /** The folder while it exists, else null. */
    public CachedDocumentFile getDirectory() {
        return (rootDocument != null && rootDocument.exists() && rootDocument.isDirectory()) ? rootDocument : null;
    }

    /** While in use, a document tree keeps its listing in memory. */
    public void setEnabled(boolean enabled) {
        if (rootDocument != null) {
            rootDocument.setCacheChildren(enabled);
            if (enabled) {
                rootDocument.syncChildren();
            }
        }
    }

    public void refresh() {
        if (rootDocument != null) {
            rootDocument.invalidate();
            rootDocument.syncChildren();
        }
    }

    /** Makes a path folder that does not exist yet. */
    public void prepare() {
        if (type != 2 && path != null) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public CachedDocumentFile findFile(String name) {
        if (rootDocument == null || name == null) {
            return null;
        }
        // Path drives check the file system directly instead of asking the root document.
        if (type != 2) {
            File f = new File(path, name);
            return f.exists() ? CachedDocumentFile.fromFile(f) : null;
        }
        return rootDocument.findFile(name);
    }

    public boolean fileExists(String name) {
        return findFile(name) != null;
    }

    public boolean createFile(String name) {
        return create(name) != null;
    }

    private CachedDocumentFile create(String name) {
        if (rootDocument == null) {
            return null;
        }
        if (type != 2) {
            prepare();
            File f = new File(path, name);
            try {
                // A file that already exists counts as created.
                if (f.exists() || f.createNewFile()) {
                    return CachedDocumentFile.fromFile(f);
                }
            } catch (Exception ignored) {
            }
            return null;
        }
        return rootDocument.createFile("application/octet-stream", name);
    }

    public boolean deleteFile(String name) {
        CachedDocumentFile f = findFile(name);
        return f != null && f.delete();
    }

    /**
     * Opens a file of the folder; create makes it when missing, append keeps what it holds.
     */
    public ParcelFileDescriptor openFile(String name, boolean append, boolean create) {
        CachedDocumentFile f = findFile(name);
        if (f == null && create) {
            f = create(name);
        }
        if (f == null) {
            return null;
        }
        try {
            if (type != 2) {
                // Without append the file is truncated; MODE_CREATE makes it if it is missing.
                int mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | (append ? 0 : ParcelFileDescriptor.MODE_TRUNCATE);
                return ParcelFileDescriptor.open(new File(path, name), mode);
            }
            // "rwt" truncates the file and "rw" keeps its content.
            return resolver().openFileDescriptor(f.getUri(), append ? "rw" : "rwt");
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSameLocation(StorageTask other) {
        if (other == null) {
            return false;
        }
        // A tree folder matches only another tree folder with the same URI. Path folders are
        // compared by canonical path, so two spellings of one folder match; when resolving fails,
        // the raw strings are compared.
        if (type == 2 || other.type == 2) {
            return type == other.type && treeUri != null && treeUri.equals(other.treeUri);
        }
        if (path == null || other.path == null) {
            return false;
        }
        try {
            return new File(path).getCanonicalPath().equals(new File(other.path).getCanonicalPath());
        } catch (Exception e) {
            return path.equals(other.path);
        }
    }

    /**
     * Copies a file into the target folder and deletes the source; a file of that name already
     * there is replaced only with overwrite.
     */
    public static boolean moveFile(StorageTask source, StorageTask target, String name, boolean overwrite) {
        CachedDocumentFile from = source.findFile(name);
        if (from == null) {
            return false;
        }
        if (target.fileExists(name)) {
            // An existing target is deleted only with overwrite; if that delete fails, the move
            // stops before anything is copied.
            if (!overwrite || !target.deleteFile(name)) {
                return false;
            }
        }
        CachedDocumentFile to = target.create(name);
        if (to == null) {
            return false;
        }
        boolean copied = false;
        // Both ends are opened by URI through the ContentResolver, so every pair of drives is
        // handled the same way.
        try (InputStream in = resolver().openInputStream(from.getUri());
             OutputStream out = resolver().openOutputStream(to.getUri(), "w")) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            copied = true;
        } catch (Exception e) {
            copied = false;
        }
        // A failed copy removes the partial target and leaves the source in place.
        if (!copied) {
            to.delete();
            return false;
        }
        // The source is deleted only after a full copy, and the result of that delete does not
        // change the return value.
        from.delete();
        return true;
    }

    private static ContentResolver resolver() {
        return AppContext.getContext().getContentResolver();
    }
}
