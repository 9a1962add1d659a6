/*
 * Wraps an androidx DocumentFile and caches its metadata, so repeated getters do not each make a
 * content-resolver query. For tree-backed documents, the first getter that finds its field unset
 * runs one query for the document's own row and fills every field under metaLock. Any field still
 * unset afterwards is asked of the DocumentFile once and kept. listFiles wraps the children and,
 * when a document id is known, fills the metadata of all of them from one child-documents query.
 * With setCacheChildren(true) the wrappers are kept under childrenLock, reconciled by syncChildren
 * and patched through modifyChild by createFile, createDirectory and delete; non-tree instances
 * pass every call to the DocumentFile.
 */
package com.zenrilin.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Instances come only from the static from* factories or from a parent that lists or creates
 * children, so the parent links always lead back to a factory-made root.
 */
public class CachedDocumentFile {

    /**
     * Requested by both the single-document query and the children query; each value is then read
     * by column name, so the order here does not matter.
     */
    static private String[] QUERY_COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE};

    /**
     * Modes for modifyChild; any other value finds the matching entry but changes nothing.
     */
    public final static int MODE_ADD = 1;
    public final static int MODE_REMOVE = 2;
    public final static int MODE_UPDATE = 3;

    /**
     * Lock order is childrenLock first, then a child's metaLock, as updateChildren takes them;
     * taking them the other way round could deadlock.
     */
    final private Object metaLock = new Object();
    /**
     * Set once a metadata query has been tried, even if it failed or found no row, so getters stop
     * querying and fall back to the DocumentFile until invalidate clears it.
     */
    private boolean metaLoaded = false;

    final private Object childrenLock = new Object();
    /**
     * Can only become true for tree-backed instances, because setCacheChildren ANDs the request
     * with usesTree.
     */
    private boolean cacheChildren = false;
    /**
     * Bumped once per children query, shared by all instances; a child's syncGeneration records
     * the pass that last filled it, so a wrapper filled in the current pass is not matched again
     * by a later row with the same id.
     */
    private static int generation = 0;
    private int syncGeneration = 0;

    /**
     * True only when a tree uri was given and the document's own uri is a document uri; every
     * cache, query and child-list feature is gated on it.
     */
    private boolean usesTree;

    /**
     * Stays null when parsing the uri throws, which turns off loadMetadata, updateChildren,
     * modifyChild and invalidate for this instance.
     */
    private String documentId = null;

    private String displayName = null;
    private String mimeType = null;

    /**
     * Boxed fields use null to mean "not known yet", which keeps it apart from a cached false or
     * 0.
     */
    private Boolean isDirectory = null;
    private Boolean isFile = null;
    private Boolean isVirtual = null;

    private Long lastModified = null;
    private Long length = null;

    private Boolean canRead = null;
    private Boolean canWrite = null;

    private Boolean exists = null;

    /**
     * Used only while cacheChildren is set; holds the same wrapper objects across calls so their
     * cached metadata survives.
     */
    private ArrayList<CachedDocumentFile> children = new ArrayList<>();

    private final CachedDocumentFile parent;
    private final DocumentFile documentFile;
    /**
     * Tree uri handed down unchanged to every child and used, with a document id, to build
     * document and child-document uris; null for single-uri and file instances.
     */
    private final Uri uri;

    private CachedDocumentFile(@Nullable CachedDocumentFile parent, @NonNull DocumentFile documentFile, @Nullable Uri treeUri) {

        super();

        this.parent = parent;
        this.documentFile = documentFile;
        this.uri = treeUri;
        // A null tree uri makes the instance a plain pass-through, whatever kind of uri the
        // document has.
        this.usesTree = (treeUri != null && isDocumentUri(AppContext.getContext(), documentFile.getUri()));

        if (usesTree) {

            try {

                // A failure is swallowed and leaves documentId null, so the instance keeps
                // delegating through the boxed-field fallbacks.
                documentId = DocumentsContract.getDocumentId(documentFile.getUri());

            } catch (Exception ex) {

            }

        }

    }

    /**
     * Never tree-backed, so every getter goes to the DocumentFile each time; returns null when
     * DocumentFile gives no object.
     */
    static public CachedDocumentFile fromSingleUri(@NonNull Context context, @NonNull Uri singleUri) {

        DocumentFile documentFile = DocumentFile.fromSingleUri(context, singleUri);

        return (documentFile != null) ? new CachedDocumentFile(null, documentFile, null) : null;

    }

    /**
     * Passes the DocumentFile's own uri as the tree uri, so this root and every child made from it
     * can be tree-backed.
     */
    static public CachedDocumentFile fromTreeUri(@NonNull Context context, @NonNull Uri treeUri) {

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);

        return (documentFile != null) ? new CachedDocumentFile(null, documentFile, documentFile.getUri()) : null;

    }

    /**
     * File-backed instances are never tree-backed and cache nothing.
     */
    static public CachedDocumentFile fromFile(@NonNull File file) {

        DocumentFile documentFile = DocumentFile.fromFile(file);

        return (documentFile != null) ? new CachedDocumentFile(null, documentFile, null) : null;

    }

    static public boolean isDocumentUri(@NonNull Context context, @Nullable Uri uri) {

        return DocumentFile.isDocumentUri(context, uri);

    }

    /**
     * Takes the children either as a list or as an array; when both are given, the list is used.
     * One query returns a row per child; each row with an id is matched to a wrapper by document
     * id, and all of that wrapper's fields are written under its metaLock. Rows without an id or
     * without a matching wrapper are skipped, and any exception ends the pass, leaving rows
     * already handled filled.
     */
    private void updateChildren(ArrayList<CachedDocumentFile> listData, CachedDocumentFile[] arrayData) {

        synchronized (childrenLock) {

            boolean fromList = (listData != null);

            // Nothing to query without this document's id, and nothing to fill when there are no
            // wrappers.
            if (TextUtils.isEmpty(documentId) || (listData == null && arrayData == null) ||
                    (fromList && listData.size() == 0) || (!fromList && arrayData.length == 0)) {

                return;

            }

            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
            Cursor cursor = null;

            try {

                Context context = AppContext.getContext();
                cursor = context.getContentResolver().query(childrenUri, QUERY_COLUMNS, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {

                    int currentGeneration = ++generation;
                    // Start of the search for the next row. Rows often arrive in the listing's
                    // order, so a match is usually found at the first slot tried.
                    int index = 0;

                    while (cursor.moveToNext()) {

                        String childrenId = null;

                        int idColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);

                        if (!cursor.isNull(idColumnIndex)) {

                            childrenId = cursor.getString(idColumnIndex);

                        }

                        String displayName = null;

                        int displayNameColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);

                        if (!cursor.isNull(displayNameColumnIndex)) {

                            displayName = cursor.getString(displayNameColumnIndex);

                        }

                        String mimeType = null;

                        int mimeTypeColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

                        if (!cursor.isNull(mimeTypeColumnIndex)) {

                            mimeType = cursor.getString(mimeTypeColumnIndex);

                        }

                        int flags = 0;

                        int flagsColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);

                        if (!cursor.isNull(flagsColumnIndex)) {

                            flags = cursor.getInt(flagsColumnIndex);

                        }

                        long lastModified = 0;

                        int lastModifiedColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                        if (!cursor.isNull(lastModifiedColumnIndex)) {

                            lastModified = cursor.getLong(lastModifiedColumnIndex);

                        }

                        long length = 0;

                        int lengthColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);

                        if (!cursor.isNull(lengthColumnIndex)) {

                            length = cursor.getLong(lengthColumnIndex);

                        }

                        if (TextUtils.isEmpty(childrenId) == false) {

                            // Example: 5 wrappers and the last match at 3 give index 4; slot 4 is
                            // tried, then slots 0 to 3.
                            int itemCount = (fromList) ? listData.size() : arrayData.length;
                            int position = -1;

                            // search from the position after the last match, then wrap around to the start

                            for (int i = index; i < itemCount; i++) {

                                CachedDocumentFile symbol = (fromList) ? listData.get(i) : arrayData[i];

                                if (symbol.syncGeneration < currentGeneration && TextUtils.isEmpty(symbol.documentId) == false &&
                                        childrenId.equals(symbol.documentId)) {

                                    position = i;

                                    break;

                                }

                            }

                            if (position == -1) {

                                for (int i = 0; i < index; i++) {

                                    CachedDocumentFile symbol = (fromList) ? listData.get(i) : arrayData[i];

                                    if (symbol.syncGeneration < currentGeneration && TextUtils.isEmpty(symbol.documentId) == false &&
                                            childrenId.equals(symbol.documentId)) {

                                        position = i;

                                        break;

                                    }

                                }

                            }

                            // A row with no unfilled wrapper of the same id is ignored, so
                            // wrappers are never created here.
                            if (position >= 0) {

                                CachedDocumentFile symbol = (fromList) ? listData.get(position) : arrayData[position];

                                synchronized (symbol.metaLock) {

                                    symbol.metaLoaded = false;
                                    symbol.displayName = displayName;
                                    // Directories keep a null MIME type, so getType later falls
                                    // back to DocumentFile.getType() and caches that answer.
                                    symbol.mimeType = (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) == false) ? mimeType : null;
                                    symbol.isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                                    // A missing MIME type makes the document neither a file nor a
                                    // directory.
                                    symbol.isFile = (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) == false &&
                                            TextUtils.isEmpty(mimeType) == false);
                                    symbol.isVirtual = isDocumentUri(context, symbol.documentFile.getUri()) &&
                                            (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
                                    symbol.lastModified = lastModified;
                                    symbol.length = length;
                                    // Read permission is checked on the children-listing uri, and
                                    // a MIME type must be present.
                                    symbol.canRead = (context.checkCallingOrSelfUriPermission(childrenUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                                            PackageManager.PERMISSION_GRANTED && TextUtils.isEmpty(mimeType) == false);
                                    // Needs a write grant, a MIME type, and one of: write support,
                                    // delete support, or create support on a directory. A
                                    // directory with only FLAG_DIR_SUPPORTS_CREATE gives true; a
                                    // file with only that flag gives false.
                                    symbol.canWrite = (context.checkCallingOrSelfUriPermission(childrenUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ==
                                            PackageManager.PERMISSION_GRANTED && TextUtils.isEmpty(mimeType) == false && (
                                            ((flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) ||
                                            ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) ||
                                            ((flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0 &&
                                            DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))));
                                    symbol.exists = true;
                                    symbol.metaLoaded = true;
                                    // Marks the wrapper as filled in this pass so later rows in
                                    // the same pass skip it.
                                    symbol.syncGeneration = currentGeneration;

                                }

                                // After a match at the last slot, for example 4 of 5, index
                                // becomes 5 and wraps to 0.
                                index = position + 1;

                                if (index >= ((fromList) ? listData.size() : arrayData.length)) {

                                    index = 0;

                                }

                            }

                        }

                    }

                }

            } catch (Exception ex) {

            }

            // Closed after the catch, so the cursor is released whether or not the loop threw.
            if (cursor != null) {

                cursor.close();

            }

        }

    }

    /**
     * Queries this document's own row and copies it into the fields only if the row's id equals
     * documentId; otherwise the fields stay null and each getter falls back to the DocumentFile. A
     * null column is stored as 0 for size and time, so a provider with no size yields a cached
     * length of 0 rather than DocumentFile.length().
     */
    private void loadMetadata() {

        synchronized (metaLock) {

            if (usesTree == false || metaLoaded || TextUtils.isEmpty(documentId)) {

                return;

            }

            Context context;
            Cursor cursor = null;
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);

            try {

                context = AppContext.getContext();

                cursor = context.getContentResolver().query(documentUri, QUERY_COLUMNS, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    String id = null;

                    int idColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);

                    if (!cursor.isNull(idColumnIndex)) {

                        id = cursor.getString(idColumnIndex);

                    }

                    String displayName = null;

                    int displayNameColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);

                    if (!cursor.isNull(displayNameColumnIndex)) {

                        displayName = cursor.getString(displayNameColumnIndex);

                    }

                    String mimeType = null;

                    int mimeTypeColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

                    if (!cursor.isNull(mimeTypeColumnIndex)) {

                        mimeType = cursor.getString(mimeTypeColumnIndex);

                    }

                    int flags = 0;

                    int flagsColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);

                    if (!cursor.isNull(flagsColumnIndex)) {

                        flags = cursor.getInt(flagsColumnIndex);

                    }

                    long lastModified = 0;

                    int lastModifiedColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                    if (!cursor.isNull(lastModifiedColumnIndex)) {

                        lastModified = cursor.getLong(lastModifiedColumnIndex);

                    }

                    long length = 0;

                    int lengthColumnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);

                    if (!cursor.isNull(lengthColumnIndex)) {

                        length = cursor.getLong(lengthColumnIndex);

                    }

                    if (documentId.equals(id)) {

                        this.displayName = displayName;
                        this.mimeType = (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) == false) ? mimeType : null;
                        this.isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                        this.isFile = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) == false &&
                                TextUtils.isEmpty(mimeType) == false;
                        this.isVirtual = isDocumentUri(context, documentUri) &&
                                (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
                        this.lastModified = lastModified;
                        this.length = length;
                        this.canRead = (context.checkCallingOrSelfUriPermission(documentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                                PackageManager.PERMISSION_GRANTED && TextUtils.isEmpty(mimeType) == false);
                        this.canWrite = (context.checkCallingOrSelfUriPermission(documentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ==
                                PackageManager.PERMISSION_GRANTED && TextUtils.isEmpty(mimeType) == false && (
                                ((flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) ||
                                ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) ||
                                ((flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0 &&
                                DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))));
                        // exists is set only when the row is found; otherwise exists() asks the
                        // DocumentFile.
                        this.exists = true;

                    }

                }

            } catch (Exception ex) {
                
            }

            if (cursor != null) {

                cursor.close();

            }

            // Set even after an exception or an empty cursor, so a failed load is not retried
            // until invalidate.
            metaLoaded = true;

        }

    }

    /**
     * For tree-backed instances, load metadata once if the field is unknown; if it is still null,
     * ask the DocumentFile and cache that answer. Later calls return the cached value until
     * invalidate. Non-tree instances ask the DocumentFile every time.
     */
    public long getLastModified() {

        if (usesTree) {

            if (lastModified == null && metaLoaded == false) {

                loadMetadata();

            }

            if (lastModified == null) {

                lastModified = documentFile.lastModified();

            }

            return lastModified;

        }

        return documentFile.lastModified();

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public long getLength() {

        if (usesTree) {

            if (length == null && metaLoaded == false) {

                loadMetadata();

            }

            if (length == null) {

                length = documentFile.length();

            }

            return length;

        }

        return documentFile.length();

    }

    /**
     * With caching, the list is filled only when empty, from one listing plus one metadata query;
     * later calls return the same wrappers without listing again until syncChildren or
     * setCacheChildren(false). Without caching, each call builds new wrappers and fills them in
     * one query when an id is known. An empty listing returns an empty array, and in caching mode
     * the next call lists again.
     */
    public CachedDocumentFile[] listFiles() {

        CachedDocumentFile[] items;

        if (cacheChildren) {

            synchronized (childrenLock) {

                if (children.size() == 0) {

                    DocumentFile[] values = documentFile.listFiles();

                    if (values != null && values.length > 0) {

                        for (DocumentFile item : values) {

                            children.add(new CachedDocumentFile(this, item, uri));

                        }

                        updateChildren(children, null);

                    }

                }

                // Copied into a new array so callers cannot change the cached list.
                items = new CachedDocumentFile[children.size()];

                for (int i = 0; i < children.size(); i++) {

                    items[i] = children.get(i);

                }

            }

            return items;

        }

        DocumentFile[] values = documentFile.listFiles();

        if (values != null && values.length > 0) {

            items = new CachedDocumentFile[values.length];

            for (int i = 0; i < values.length; i++) {

                items[i] = new CachedDocumentFile(this, values[i], uri);

            }

            if (TextUtils.isEmpty(documentId) == false) {

                updateChildren(null, items);

            }

            return items;

        }

        return new CachedDocumentFile[0];

    }

    /**
     * On success, a tree-backed instance re-reads its id from the DocumentFile's uri, since a
     * provider may give a renamed document a new uri, then reloads its metadata. A failed rename
     * leaves the cache as it was.
     */
    public boolean renameTo(@NonNull String displayName) {

        boolean result = documentFile.renameTo(displayName);

        if (result && usesTree) {

            try {

                documentId = DocumentsContract.getDocumentId(documentFile.getUri());

            } catch (Exception ex) {

            }

            invalidate();

        }

        return result;

    }

    /**
     * Prints the raw cached fields without querying; unloaded values appear as null.
     */
    public String describe() {

        StringBuilder builder = new StringBuilder(256);

        builder.append(documentId).append(", ").append(displayName).append(", ").append(mimeType).append(", ").append(isDirectory).append(", ").
                append(isFile).append(", ").append(isVirtual).append(", ").append(lastModified).append(", ").append(length).append(", ").
                append(canRead).append(", ").append(canWrite).append(", ").append(exists).append(", ").append(children.size());

        return builder.toString();

    }

    /**
     * Turning caching off drops the cached wrappers, so turning it back on starts from a fresh
     * listing.
     */
    public void setCacheChildren(boolean cacheChildren) {

        synchronized (childrenLock) {

            this.cacheChildren = (usesTree && cacheChildren);

            if (this.cacheChildren == false) {

                children.clear();

            }

        }

    }

    /**
     * Brings the cached list in line with a fresh listing while reusing existing wrappers for ids
     * still present. Gone or id-less entries are removed, new ids are appended as new wrappers,
     * and then one query refreshes all of them. Does nothing unless caching is on; an empty
     * listing clears the cache.
     */
    public void syncChildren() {

        if (cacheChildren == false) {

            return;

        }

        synchronized (childrenLock) {

            DocumentFile[] values = documentFile.listFiles();

            if (values == null || values.length == 0) {

                children.clear();

                return;

            }

            String[] childrenIds = new String[values.length];

            for (int i = 0; i < values.length; i++) {

                try {

                    childrenIds[i] = DocumentsContract.getDocumentId(values[i].getUri());

                } catch (Exception ex) {

                    // A child whose id cannot be parsed matches nothing and is not appended.
                    childrenIds[i] = null;

                }

            }

            // Both lists are walked backwards; each match nulls its id so it is neither matched
            // twice nor appended. For ids [a,b,c] and cache [a,b,c], c matches at 2 (index 1), b
            // at 1 (index 0), a at 0 (index -1, wrapping to 2): all kept, none added.
            int index = childrenIds.length - 1;

            // Walking backwards lets remove(i) run without shifting entries not yet visited.
            for (int i = children.size() - 1; i >= 0; i--) {

                CachedDocumentFile element = children.get(i);

                if ((element != null) && TextUtils.isEmpty(element.documentId) == false) {

                    int position = -1;

                    for (int j = index; j >= 0; j--) {

                        if (element.documentId.equals(childrenIds[j])) {

                            position = j;

                            break;

                        }

                    }

                    if (position == -1) {

                        // Wrap-around half of the search, covering the slots above index.
                        for (int j = childrenIds.length - 1; j > index; j--) {

                            if (element.documentId.equals(childrenIds[j])) {

                                position = j;

                                break;

                            }

                        }

                    }

                    if (position >= 0) {

                        childrenIds[position] = null;
                        index = position - 1;

                        if (index < 0) {

                            index = childrenIds.length - 1;

                        }

                    } else {

                        children.remove(i);

                    }

                } else {

                    children.remove(i);

                }

            }

            // Ids left non-null were unmatched, so they are new children and are appended in
            // listing order.
            for (int i = 0; i < values.length; i++) {

                if (TextUtils.isEmpty(childrenIds[i]) == false) {

                    children.add(new CachedDocumentFile(this, values[i], uri));

                }

            }

            // Refreshes reused wrappers too, so their cached metadata reflects the new listing.
            updateChildren(children, null);

        }

    }

    /**
     * Ignored when caching is off, when the item is null, or when it has no id. REMOVE and UPDATE
     * act on the first entry with the same id, and UPDATE replaces it only with a different
     * wrapper object.
     */
    public void modifyChild(int mode, CachedDocumentFile item) {

        synchronized (childrenLock) {

            if (cacheChildren == false || item == null || TextUtils.isEmpty(item.documentId)) {

                return;

            }

            if (mode == MODE_ADD) {

                // No duplicate check is made; adding an id that is already cached gives two
                // entries. An empty cache is left empty: the next listFiles fills it with every
                // child, the new one included.
                if (children.size() > 0) {

                    children.add(item);

                }

            } else {

                int position = -1;

                for (int i = 0; i < children.size(); i++) {

                    if (item.documentId.equals(children.get(i).documentId)) {

                        position = i;

                        break;

                    }

                }

                if (mode == MODE_REMOVE) {

                    if (position >= 0) {

                        children.remove(position);

                    }

                } else if (mode == MODE_UPDATE) {

                    if (position >= 0 && children.get(position) != item) {

                        children.set(position, item);

                    }

                }

            }

        }

    }

    /**
     * Uses the getters, so it may query the provider or the DocumentFile and cache the results,
     * unlike describe.
     */
    public String describeFully() {

        StringBuilder builder = new StringBuilder(256);

        builder.append(documentId).append(", ").append(getName()).append(", ").append(getType()).append(", ").append(isDirectory()).
                append(", ").append(isFile()).append(", ").append(isVirtual()).append(", ").append(getLastModified()).
                append(", ").append(getLength()).append(", ").append(canRead()).append(", ").append(canWrite()).
                append(", ").append(exists()).append(", ").append(children.size());

        return builder.toString();

    }

    /**
     * Clears every cached field and reloads at once. loadMetadata locks metaLock again, which Java
     * monitors allow for the same thread. Non-tree instances and those without an id are left
     * untouched.
     */
    public void invalidate() {

        synchronized (metaLock) {

            if (usesTree && TextUtils.isEmpty(documentId) == false) {

                metaLoaded = false;

                displayName = null;
                mimeType = null;

                isDirectory = null;
                isFile = null;
                isVirtual = null;

                lastModified = null;
                length = null;

                canRead = null;
                canWrite = null;

                exists = null;

                loadMetadata();

            }

        }

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public boolean canRead() {

        if (usesTree) {

            if (canRead == null && metaLoaded == false) {

                loadMetadata();

            }

            if (canRead == null) {

                canRead = documentFile.canRead();

            }

            return canRead;

        }

        return documentFile.canRead();

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public boolean canWrite() {

        if (usesTree) {

            if (canWrite == null && metaLoaded == false) {

                loadMetadata();

            }

            if (canWrite == null) {

                canWrite = documentFile.canWrite();

            }

            return canWrite;

        }

        return documentFile.canWrite();

    }

    /**
     * Exceptions from the DocumentFile are swallowed and give null. A created directory joins the
     * cached list only if that list is already filled.
     */
    public CachedDocumentFile createDirectory(@NonNull String displayName) {

        DocumentFile symbol = null;

        try {

            symbol = documentFile.createDirectory(displayName);

        } catch (Exception ex) {

        }

        CachedDocumentFile item = null;

        if (symbol != null) {

            item = new CachedDocumentFile(this, symbol, uri);

            modifyChild(MODE_ADD, item);

        }

        return item;

    }

    /**
     * Same as createDirectory, but for a file of the given MIME type.
     */
    public CachedDocumentFile createFile(@NonNull String mimeType, @NonNull String displayName) {

        DocumentFile symbol = null;

        try {

            symbol = documentFile.createFile(mimeType, displayName);

        } catch (Exception ex) {

        }

        CachedDocumentFile item = null;

        if (symbol != null) {

            item = new CachedDocumentFile(this, symbol, uri);

            modifyChild(MODE_ADD, item);

        }

        return item;

    }

    /**
     * On success, drops this wrapper's own cached children and asks the parent, if any, to remove
     * its entry by id; roots from the factories have no parent.
     */
    public boolean delete() {

        boolean result = documentFile.delete();

        if (result) {

            children.clear();

            CachedDocumentFile parent = getParent();

            if (parent != null) {

                parent.modifyChild(MODE_REMOVE, this);

            }

        }

        return result;

    }

    public boolean exists() {

        if (usesTree) {

            if (exists == null && metaLoaded == false) {

                loadMetadata();

            }

            if (exists == null) {

                exists = documentFile.exists();

            }

            return exists;

        }

        return documentFile.exists();

    }

    /**
     * Goes through listFiles, so cached wrappers are reused, and compares getName, which may load
     * metadata; returns the first exact, case-sensitive match or null.
     */
    public CachedDocumentFile findFile(@NonNull String displayName) {

        CachedDocumentFile[] items = listFiles();

        for (CachedDocumentFile item : items) {

            if (displayName.equals(item.getName())) {

                return item;

            }

        }

        return null;

    }

    public String getName() {

        if (usesTree) {

            if (displayName == null && metaLoaded == false) {

                loadMetadata();

            }

            if (displayName == null) {

                displayName = documentFile.getName();

            }

            return displayName;

        }

        return documentFile.getName();

    }

    /**
     * Null for roots built by the factories.
     */
    public CachedDocumentFile getParent() {

        return parent;

    }

    public String getType() {

        if (usesTree) {

            if (mimeType == null && metaLoaded == false) {

                loadMetadata();

            }

            if (mimeType == null) {

                mimeType = documentFile.getType();

            }

            return mimeType;

        }

        return documentFile.getType();

    }

    /**
     * Always the DocumentFile's current uri and never cached, so it follows a rename.
     */
    public Uri getUri() {

        return documentFile.getUri();

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public boolean isDirectory() {

        if (usesTree) {

            if (isDirectory == null && metaLoaded == false) {

                loadMetadata();

            }

            if (isDirectory == null) {

                isDirectory = documentFile.isDirectory();

            }

            return isDirectory;

        }

        return documentFile.isDirectory();

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public boolean isFile() {

        if (usesTree) {

            if (isFile == null && metaLoaded == false) {

                loadMetadata();

            }

            if (isFile == null) {

                isFile = documentFile.isFile();

            }

            return isFile;

        }

        return documentFile.isFile();

    }

    /**
     * Same caching pattern as getLastModified.
     */
    public boolean isVirtual() {

        if (usesTree) {

            if (isVirtual == null && metaLoaded == false) {

                loadMetadata();

            }

            if (isVirtual == null) {

                isVirtual = documentFile.isVirtual();

            }

            return isVirtual;

        }

        return documentFile.isVirtual();

    }

}
