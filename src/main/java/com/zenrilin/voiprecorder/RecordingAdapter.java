/*
 * Shows the entries of RecordingList.getRecordings() as RecyclerView rows and runs the row
 * actions. The adapter keeps no list of its own: the item count, binding and every click read that
 * shared list by the holder's current position. A row click opens the recording in an external
 * viewer. The overflow icon stores the clicked entry in selectedRecord and shows a popup whose
 * rename, delete and share actions work on that entry through RecordingStorage.getActive() and
 * then update RecordingList. Dialogs and activity starts all go through the hosting BaseActivity.
 */
package com.zenrilin.voiprecorder;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.CachedDocumentFile;
import com.zenrilin.base.ListDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {

    /**
     * Finds the row's child views once, when the row is created, so binding only sets their
     * contents.
     */
    static class RecordingViewHolder extends RecyclerView.ViewHolder {
        View    rootView;
        ImageView thumbnailImage;
        ImageView operationsImage;
        TextView recordTimeText;
        TextView clipNameText;
        TextView durationText;
        TextView fileSizeText;

        public RecordingViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnailImage = itemView.findViewById(R.id.imageThumbnail);
            operationsImage = itemView.findViewById(R.id.imageOperations);
            recordTimeText = itemView.findViewById(R.id.textRecordTime);
            clipNameText = itemView.findViewById(R.id.textClipName);
            durationText = itemView.findViewById(R.id.texDuration);
            fileSizeText = itemView.findViewById(R.id.textFileSize);
        }
    }

    private BaseActivity    activity;
    /**
     * Holds the first parent seen by onCreateViewHolder, used later to anchor the Snackbar after a
     * delete; it stays null until a holder has been created.
     */
    private ViewGroup       parentView = null;
    /**
     * Wrapped and tinted on the first bind, then set on every row, so all rows share one Drawable
     * object.
     */
    private Drawable        operationsIcon = null;

    /**
     * One listener instance serves every popup; it acts on selectedRecord rather than on the menu
     * the click came from.
     */
    private MenuActionListener  menuListener = new MenuActionListener();
    /**
     * Set on each overflow click and read by the menu actions and their dialog callbacks, so they
     * act on the entry whose popup was opened last.
     */
    private RecordInfo      selectedRecord = null;

    public RecordingAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public @NonNull
    RecordingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (parentView == null)
            parentView = parent;

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_home_item, parent, false);
        // Listeners are attached once per holder here rather than on each bind; they look up the
        // position at click time, so a recycled holder acts on the row it now shows.
        final RecordingViewHolder holder = new RecordingViewHolder(view);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position;
                position = holder.getAdapterPosition();
                // A row being removed or not yet laid out has no position.
                if (position == RecyclerView.NO_POSITION)
                    return;
                RecordInfo record = (RecordInfo) RecordingList.getRecordings().get(position);
                openFile(view, record.fileName);
            }
        });

        holder.operationsImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                selectedRecord = (RecordInfo) RecordingList.getRecordings().get(position);

                // This PopupMenu is never shown itself; it supplies the inflated, tinted menu and
                // the item click listener for the MenuPopupHelper below.
                PopupMenu popup = new PopupMenu(activity, holder.fileSizeText);
                MenuInflater inflater = popup.getMenuInflater();
                popup.setOnMenuItemClickListener(menuListener);
                inflater.inflate(R.menu.popup_recording, popup.getMenu());
                Menu menu = popup.getMenu();
                // Each item's icon is wrapped and tinted to the theme's primary text colour; the
                // colour is looked up again for every item.
                for (int idx = 0; idx < menu.size(); idx++) {
                    Drawable menuIcon = DrawableCompat.wrap(menu.getItem(idx).getIcon());
                    int textColor = AppHelper.getThemeColor(activity, android.R.attr.textColorPrimary);
                    DrawableCompat.setTint(menuIcon, textColor);
                    menu.getItem(idx).setIcon(menuIcon);
                }
                // Popup helper is used so that the menu icons are shown
                androidx.appcompat.view.menu.MenuPopupHelper menuPopup = new androidx.appcompat.view.menu.MenuPopupHelper(
                        activity,
                        (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(),
                        holder.fileSizeText
                );
                menuPopup.setForceShowIcon(true);
                menuPopup.show();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordingAdapter.RecordingViewHolder holder, final int position) {
        // Type 1 gets the microphone icon, and any other type gets the videocam icon.
        RecordInfo record = (RecordInfo) RecordingList.getRecordings().get(position);

        if (record.type == 1) {
            holder.thumbnailImage.setImageResource(R.drawable.ic_black_24dp_mic);
        }
        else {
            holder.thumbnailImage.setImageResource(R.drawable.ic_black_24dp_videocam);
        }

        holder.recordTimeText.setText(BBBaseFunc.formatDate(record.time, true));
        // With no label, the clip name is hidden and the time sits at the bottom of its view; with
        // a label, both are shown and the time is centred vertically.
        if (record.label == null || record.label.length() == 0) {
            holder.recordTimeText.setGravity(Gravity.BOTTOM);
            holder.clipNameText.setVisibility(View.GONE);
        }
        else {
            holder.recordTimeText.setGravity(Gravity.CENTER_VERTICAL);
            holder.clipNameText.setText(record.label);
            holder.clipNameText.setVisibility(View.VISIBLE);
        }
        // The duration text comes from record.sequence and the size text from record.size.
        holder.durationText.setText(BBBaseFunc.formatDuration(record.sequence, false));
        holder.fileSizeText.setText(BBBaseFunc.formatFileSize(record.size));

        // Only the first bound row's drawable is wrapped and tinted; if that row has none, nothing
        // is cached and the next bind tries again.
        if (operationsIcon == null) {
            operationsIcon = holder.operationsImage.getDrawable();
            if (operationsIcon != null) {
                operationsIcon = DrawableCompat.wrap(operationsIcon);
                int textColor = AppHelper.getThemeColor(holder.itemView.getContext(), android.R.attr.textColorPrimary);
                DrawableCompat.setTint(operationsIcon, textColor);
            }
        }
        if (operationsIcon != null) {
            holder.operationsImage.setImageDrawable(operationsIcon);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on every call, so the count matches what binding and clicks index
        // into.
        return RecordingList.getRecordings().size();
    }

    /**
     * Looks the name up in the active storage; when it is absent, the not-found message gets the
     * quoted storage path in place of %s and no viewer is started.
     */
    private void openFile(View view, String fileName) {
        CachedDocumentFile sourceFile = RecordingStorage.getActive().findFile(fileName);
        if (sourceFile == null) {
            String alert = activity.getString(R.string.msg_can_not_find_file)
                    .replace("%s", "\"" + RecordingStorage.getActive().path + "\"");
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(alert).show(activity.getSupportFragmentManager(), "dlg");
            return;
        }

        String mimeType = FileProvider.getMimeType(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Up to API 23 the document file's own Uri is sent; above that the Uri comes from
        // FileProvider.getRecordingUri, and the read-grant flag lets the viewer open it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setDataAndType(sourceFile.getUri(), mimeType);
        }
        else {
            intent.setDataAndType(FileProvider.getRecordingUri(fileName), mimeType);
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If startActivity throws, for example when no installed app handles the type, the
        // player-not-found alert is shown instead.
        try {
            ActivityMain.markExpectingResult();
            activity.startActivity(intent);
        }
        catch (Exception ex) {
            String alert = activity.getString(R.string.msg_can_not_find_player);
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(alert).show(activity.getSupportFragmentManager(), "dlg");
        }
    }

    /**
     * Returns true for the rename, delete and share ids, which consumes the click; any other id
     * returns false.
     */
    private class MenuActionListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean processed = false;
            switch (item.getItemId()) {
                case R.id.menu_rename:
                    processed = true;
                    // Captured before the dialog opens, so the callbacks can compare against it
                    // and restore it after a failed rename.
                    final String originalName = selectedRecord.label;
                    CachedDocumentFile sourceFile = RecordingStorage.getActive().findFile(selectedRecord.fileName);
                    if (sourceFile == null) {
                        String alert = activity.getString(R.string.msg_can_not_find_file)
                                .replace("%s", "\"" + RecordingStorage.getActive().path + "\"");
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setMessage(alert).show(activity.getSupportFragmentManager(), "dlg");
                    }
                    else {
                        final CachedDocumentFile finalSourceFile = sourceFile;
                        ListDialogFragment.ListCallback listener = new ListDialogFragment.ListCallback() {
                            @Override
                            public void onBind(View view, ArrayList<Object> viewCache) {
                                // Orientation stays locked while the dialog is open. It is
                                // unlocked in onClick whichever button closes the dialog.
                                activity.lockOrientation(2);
                                TextView textView;
                                textView = view.findViewById(R.id.textCaption);
                                textView.setText(R.string.clip_name);
                                EditText editText = view.findViewById(R.id.editInput);
                                editText.setText(originalName);
                                editText.requestFocus();
                                // Index 0 of viewCache holds the EditText, and onClick reads it
                                // back by that index.
                                viewCache.add(editText);
                            }

                            @Override
                            public void onClick(int which, ArrayList<Object> viewCache) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    EditText editText = (EditText) viewCache.get(0);
                                    // Surrounding spaces are dropped before comparing, so " Work "
                                    // against an original "Work" counts as unchanged and nothing
                                    // is renamed.
                                    String currentName = editText.getText().toString().trim();
                                    if (!currentName.equals(originalName)) {
                                        selectedRecord.label = currentName;
                                        // buildFileName runs after the label change and before
                                        // renameFile takes selectedRecord.fileName as the target
                                        // name.
                                        selectedRecord.buildFileName();
                                        // The list is updated only when the file rename reports
                                        // success; otherwise the entry keeps its label and name.
                                        if (RecordInfo.renameFile(finalSourceFile, selectedRecord.fileName))
                                            RecordingList.addRecording(selectedRecord);
                                        else {
                                            // Rollback restores the old label and takes the file
                                            // name back from the source file, which keeps its old
                                            // name.
                                            selectedRecord.label = originalName;
                                            selectedRecord.fileName = finalSourceFile.getName();
                                            String alert = activity.getString(R.string.msg_can_not_rename_file);
                                            AlertDialogFragment dialog = new AlertDialogFragment();
                                            dialog.setMessage(alert).show(activity.getSupportFragmentManager(), "dlg");
                                        }
                                    }
                                }
                                activity.unlockOrientation(2);
                            }
                        };

                        ListDialogFragment dialog = new ListDialogFragment();
                        dialog.setNegativeButtonEnabled(true).setLayoutResId(R.layout.dialog_custom_edit).setListener(listener)
                                .show(activity.getSupportFragmentManager(), "dlg");
                    }
                    break;
                case R.id.menu_delete:
                    processed = true;
                    // The file is deleted only on the positive button. The list entry is removed
                    // and the Snackbar shown only when deleteFile reports success, so a failed
                    // delete gives no message.
                    AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (RecordingStorage.getActive().deleteFile(selectedRecord.fileName)) {
                                    RecordingList.removeRecording(selectedRecord);
                                    String message = activity.getString(R.string.msg_delete_result_one);
                                    Snackbar sb = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
                                    sb.setAction(null, null).show();
                                }
                            }
                        }
                    };
                    String alert = activity.getString(R.string.msg_delete_confirm_one);
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTwoButtons(true).setMessage(alert).setOnClickListener(listener)
                            .show(activity.getSupportFragmentManager(), "dlg");
                    break;
                case R.id.menu_share:
                    processed = true;
                    // Share looks the file up again, and a missing file gets the same not-found
                    // alert as open and rename.
                    CachedDocumentFile shareFile = RecordingStorage.getActive().findFile(selectedRecord.fileName);
                    if (shareFile == null) {
                        String missingMessage = activity.getString(R.string.msg_can_not_find_file)
                                .replace("%s", "\"" + RecordingStorage.getActive().path + "\"");
                        AlertDialogFragment missingDialog = new AlertDialogFragment();
                        missingDialog.setMessage(missingMessage).show(activity.getSupportFragmentManager(), "dlg");
                    }
                    else {
                        String mimeType = FileProvider.getMimeType(selectedRecord.fileName);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mimeType);
                        // Uses the same API split as openFile: the document file's Uri up to API
                        // 23 and FileProvider.getRecordingUri above it.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                            intent.putExtra(Intent.EXTRA_STREAM, shareFile.getUri());
                        else
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getRecordingUri(selectedRecord.fileName));

                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Called before the try, so it runs even when the chooser fails to start;
                        // that failure is ignored without any message.
                        ActivityMain.markExpectingResult();
                        try {
                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.title_dilog_share_chooser)));
                        }
                        catch (Exception ex1) { }
                    }
                    break;
            }
            return processed;
        }
    }
}
