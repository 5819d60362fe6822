/*
 * Chained setters store each value in a package-private field, and build() passes this builder to
 * a new ConnectedDialog. The dialog reads these fields when it is created, so later edits to the
 * builder can still change it.
 */
package com.velvotor.matrixvpn.Vpn_Fragments;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Collects the title, message, typefaces and buttons of a ConnectedDialog.
 */
public class ConnectedDialogBuilder {

    /** Called when a button of the dialog is pressed; it receives the dialog. */
    public interface OnButtonClickListener {
        void onClick(ConnectedDialog dialog);
    }

    final Context context;
    String title;
    String message;
    /**
     * Defaults to true, so the dialog can be dismissed with Back unless setCancelable(false) is
     * called.
     */
    boolean cancelable = true;
    /**
     * Left null, each typeface keeps whatever the layout sets.
     */
    Typeface titleTypeface;
    Typeface messageTypeface;
    /**
     * A null text, the default, hides the positive button.
     */
    String positiveText;
    OnButtonClickListener positiveListener;
    /**
     * The same rule applies here: with no text the negative button is hidden.
     */
    String negativeText;
    OnButtonClickListener negativeListener;

    public ConnectedDialogBuilder(Context context) {
        this.context = context;
    }

    public ConnectedDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConnectedDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConnectedDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConnectedDialogBuilder setTitleTypeface(Typeface typeface) {
        this.titleTypeface = typeface;
        return this;
    }

    public ConnectedDialogBuilder setMessageTypeface(Typeface typeface) {
        this.messageTypeface = typeface;
        return this;
    }

    public ConnectedDialogBuilder setPositiveButton(String text, OnButtonClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public ConnectedDialogBuilder setNegativeButton(String text, OnButtonClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    /**
     * Each call makes a separate dialog, and all of them share this builder.
     */
    public ConnectedDialog build() {
        return new ConnectedDialog(this);
    }
}
