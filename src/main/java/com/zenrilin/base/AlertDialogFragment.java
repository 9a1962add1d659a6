/*
 * Shows a standard alert dialog with a title, icon, message and either one or two buttons, and
 * forwards button clicks and dismissal to optional listeners. Defaults are copied from a static
 * pending DialogParams when an instance is constructed, and the chained setters then override them
 * for that instance only. onCreateDialog builds the dialog from these settings, and onStart
 * colours its buttons. Both show overloads catch IllegalStateException instead of letting it
 * propagate; the transaction overload then returns -1.
 */
package com.zenrilin.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Resource ids and flags for one dialog; a zero titleResId or iconResId makes onCreateDialog
     * skip that part. buttonColor is a colour value handed to setTextColor, not a resource id.
     */
    public static class DialogParams {

        public int buttonColor;
        public int iconResId;
        public boolean twoButtons = false;
        public int negativeButtonText;
        public int positiveButtonText;
        public int singleButtonText;
        public int titleResId;
    }

    public static interface AlertClickListener {

        public void onClick(int button);
    }

    public static interface AlertDismissListener {

        public void onDismiss();
    }

    /**
     * These values match the platform's DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE, which
     * clickHandler passes to AlertClickListener unchanged.
     */
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_POSITIVE = -1;
    /**
     * Shared by every instance and read by the constructor, so setPendingParams must be called
     * before any instance is built, including the no-argument construction the fragment framework
     * performs on re-creation; a null value throws NullPointerException there.
     */
    private static DialogParams pendingParams;

    public static void setPendingParams(DialogParams dp) {
        pendingParams = dp;
    }

    private CharSequence message = null;
    private AlertClickListener clickListener = null;
    private AlertDismissListener dismissListener = null;

    /**
     * One handler serves both buttons; the button argument, -1 or -2, tells the listener which was
     * pressed.
     */
    private DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (clickListener != null)
                clickListener.onClick(button);
        }
    };

    private DialogParams params = null;

    /**
     * Copies field by field, so the setters change only this instance's params and not the shared
     * pending object.
     */
    public AlertDialogFragment() {
        super();

        params = new DialogParams();
        params.titleResId = pendingParams.titleResId;
        params.iconResId = pendingParams.iconResId;
        params.singleButtonText = pendingParams.singleButtonText;
        params.positiveButtonText = pendingParams.positiveButtonText;
        params.negativeButtonText = pendingParams.negativeButtonText;
        params.twoButtons = pendingParams.twoButtons;
        params.buttonColor = pendingParams.buttonColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so the message and listeners, which
        // are never written to a bundle, stay set.
        setRetainInstance(true);

        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        if (params.titleResId != 0)
            db.setTitle(params.titleResId);
        if (params.iconResId != 0)
            db.setIcon(params.iconResId);
        db.setMessage(message);
        // With two buttons, singleButtonText is ignored; with one, the positive and negative texts
        // are ignored and the single button reports BUTTON_POSITIVE.
        if (params.twoButtons) {
            db.setPositiveButton(params.positiveButtonText, clickHandler);
            db.setNegativeButton(params.negativeButtonText, clickHandler);
        } else
            db.setPositiveButton(params.singleButtonText, clickHandler);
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
        // Same catch as the transaction overload, but with no result to return.
        try {
            super.show(m, s);
        } catch (IllegalStateException e) {
        }
    }

    public AlertDialogFragment setOnClickListener(AlertClickListener value) {
        clickListener = value;
        return this;
    }

    public AlertDialogFragment setOnDismissListener(AlertDismissListener value) {
        dismissListener = value;
        return this;
    }

    public AlertDialogFragment setIconResId(int value) {
        params.iconResId = value;
        return this;
    }

    public AlertDialogFragment setMessage(CharSequence value) {
        message = value;
        return this;
    }

    public AlertDialogFragment setNegativeButtonText(int value) {
        params.negativeButtonText = value;
        return this;
    }

    public AlertDialogFragment setSingleButtonText(int value) {
        params.singleButtonText = value;
        return this;
    }

    public AlertDialogFragment setTitleResId(int value) {
        params.titleResId = value;
        return this;
    }

    /**
     * Turning two buttons on also makes the dialog non-cancelable, so back or an outside touch
     * cannot close it; turning it off leaves cancelability as it was.
     */
    public AlertDialogFragment setTwoButtons(boolean value) {
        params.twoButtons = value;
        if (value)
            setCancelable(false);
        return this;
    }

    public AlertDialogFragment setPositiveButtonText(int value) {
        params.positiveButtonText = value;
        return this;
    }

    /**
     * Colours the buttons here rather than in onCreateDialog, since AlertDialog.getButton returns
     * null until the dialog is shown; the negative button exists only with twoButtons set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // colorize button texts
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                params.buttonColor);
        if (params.twoButtons)
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    params.buttonColor);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is called before the fragment's own dismiss handling in super.
        if (dismissListener != null)
            dismissListener.onDismiss();
        super.onDismiss(dialog);
    }
}
