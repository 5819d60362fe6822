/*
 * A title-less dialog whose text, typefaces and two buttons all come from a
 * ConnectedDialogBuilder. The builder's fields are read in onCreate, when the dialog is first
 * created.
 */
package com.velvotor.matrixvpn.Vpn_Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velvotor.matrixvpn.R;

/**
 * Shows what a ConnectedDialogBuilder collected; each button hands this dialog to its listener.
 * A button without text is hidden.
 */
public class ConnectedDialog extends Dialog {
    private final ConnectedDialogBuilder builder;

    ConnectedDialog(ConnectedDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        // Cancelable is copied here at construction. Title, message and buttons are read later in
        // onCreate, so builder changes after build() reach those but not this.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connected);
        TextView titleText = findViewById(R.id.connected_dialog_title);
        TextView messageText = findViewById(R.id.connected_dialog_message);
        titleText.setText(builder.title);
        messageText.setText(builder.message);
        if (builder.titleTypeface != null) titleText.setTypeface(builder.titleTypeface);
        if (builder.messageTypeface != null) messageText.setTypeface(builder.messageTypeface);
        bindButton(R.id.connected_dialog_positive, builder.positiveText, builder.positiveListener);
        bindButton(R.id.connected_dialog_negative, builder.negativeText, builder.negativeListener);
    }

    private void bindButton(int id, String text, ConnectedDialogBuilder.OnButtonClickListener listener) {
        Button button = findViewById(id);
        // Only null hides the button; an empty string still shows an empty button.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(v -> {
            // With a null listener the button does nothing and does not dismiss the dialog;
            // listeners close it themselves through the dialog they receive.
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }
}
