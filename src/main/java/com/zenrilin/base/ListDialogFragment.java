/*
 * Shows an alert dialog whose body is a caller-supplied layout, with a positive button and an
 * optional negative one. Defaults are copied from a static pending ListParams in the constructor,
 * then the chained setters override them. onCreateDialog inflates the layout and hands it, along
 * with this instance's items list, to ListCallback.onBind before building the dialog. Button
 * clicks and dismissal hand the same list back, so what one callback puts there the others can
 * read. Show failures with IllegalStateException are caught.
 */
package com.zenrilin.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment {

    /**
     * textColor is a colour value used for both buttons; a zero titleResId or iconResId is
     * skipped.
     */
    public static class ListParams {

        public int iconResId;
        public int negativeButtonText;
        public int positiveButtonText;
        public int textColor;
        public int titleResId;
        public boolean negativeEnabled;
    }

    public static interface ListCallback {

        public void onBind(View v, ArrayList<Object> items);

        public void onClick(int button, ArrayList<Object> items);
    }

    public static interface ListDismissListener {

        public void onDismiss(ArrayList<Object> items);
    }

    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_POSITIVE = -1;
    /**
     * Read by every constructor, so it must be set before construction, including re-creation by
     * the fragment framework; a null value throws NullPointerException.
     */
    private static ListParams pendingParams;

    public static void setPendingParams(ListParams dp) {
        pendingParams = dp;
    }

    /**
     * Created empty in the constructor and owned by this instance; onBind, onClick and onDismiss
     * all receive this same list.
     */
    private ArrayList<Object> items = null;
    private ListCallback listener = null;
    private ListDismissListener dismissListener = null;

    private DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (listener != null)
                listener.onClick(button, items);
        }
    };

    /**
     * Must name a valid layout before the dialog is created, since onCreateDialog inflates it
     * without checking.
     */
    private int layoutResId = 0;
    private ListParams params = null;

    public ListDialogFragment() {
        super();

        items = new ArrayList<Object>();
        params = new ListParams();
        params.titleResId = pendingParams.titleResId;
        params.iconResId = pendingParams.iconResId;
        params.positiveButtonText = pendingParams.positiveButtonText;
        params.negativeButtonText = pendingParams.negativeButtonText;
        params.negativeEnabled = pendingParams.negativeEnabled;
        params.textColor = pendingParams.textColor;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retains the instance across configuration changes, so the listeners, items and layout
        // id, none of which go into a bundle, survive.
        setRetainInstance(true);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the dialog becomes the view's container through setView.
        View view = inflater.inflate(layoutResId, null);
        // onBind runs before the builder exists, so the view is filled in before it is attached.
        if (listener != null)
            listener.onBind(view, items);

        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        if (params.titleResId != 0)
            db.setTitle(params.titleResId);
        if (params.iconResId != 0)
            db.setIcon(params.iconResId);
        db.setView(view);
        // The positive button is always added; the negative one only when negativeEnabled is set.
        db.setPositiveButton(params.positiveButtonText, clickHandler);
        if (params.negativeEnabled)
            db.setNegativeButton(params.negativeButtonText, clickHandler);

        return db.create();
    }

    @Override
    public int show(FragmentTransaction m, String s) {
        int result;
        try {
            result = super.show(m, s);
        } catch (IllegalStateException e) {
            result = -1;
        }
        return result;
    }

    @Override
    public void show(FragmentManager m, String s) {
        try {
            super.show(m, s);
        } catch (IllegalStateException e) {
        }
    }

    public ListDialogFragment setNegativeButtonText(int value) {
        params.negativeButtonText = value;
        return this;
    }

    public ListDialogFragment setListener(ListCallback value) {
        listener = value;
        return this;
    }

    public ListDialogFragment setOnDismissListener(ListDismissListener value) {
        dismissListener = value;
        return this;
    }

    public ListDialogFragment setIconResId(int value) {
        params.iconResId = value;
        return this;
    }

    public ListDialogFragment setLayoutResId(int value) {
        layoutResId = value;
        return this;
    }

    public ListDialogFragment setPositiveButtonText(int value) {
        params.positiveButtonText = value;
        return this;
    }

    public ListDialogFragment setTitleResId(int value) {
        params.titleResId = value;
        return this;
    }

    /**
     * Enabling the negative button also makes the dialog non-cancelable; disabling it leaves
     * cancelability unchanged.
     */
    public ListDialogFragment setNegativeButtonEnabled(boolean value) {
        params.negativeEnabled = value;
        if (value)
            setCancelable(false);
        return this;
    }

    @Override
    public void onStart() {
        // Buttons exist only once the dialog is shown, which is why they are coloured here and not
        // in onCreateDialog.
        super.onStart();

        // colorize button texts
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(params.textColor);
        if (params.negativeEnabled)
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(params.textColor);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passes the items list to the listener before the fragment's own dismiss handling.
        if (dismissListener != null)
            dismissListener.onDismiss(items);
        super.onDismiss(dialog);
    }
}
