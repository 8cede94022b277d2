/*
 * titleText, inputText and both buttons must be set before the first show(). onCreate reads them
 * once when the dialog is first created, so later changes don't reach the views. getEditedText
 * reads the EditText that onCreate creates, so it works only after that. The listeners get the
 * button click only, so they must call getEditedText and dismiss() themselves.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nurtelecom.salam.R;

/**
 * A dialog to edit the text of a sent message. The caller sets {@link #titleText} and
 * {@link #inputText} (the text to edit) and the two buttons before show(); its button listeners
 * read the result with {@link #getEditedText()} and dismiss the dialog themselves.
 */
public class MessageEditDialog extends Dialog {

    /**
     * Read only in onCreate.
     */
    public String titleText;
    public String inputText;

    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    /**
     * Null until onCreate runs, so getEditedText before the first show() would throw.
     */
    private EditText input;

    public MessageEditDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }

    /**
     * The text as the user has edited it.
     */
    public String getEditedText() {
        return input.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_edit_dialog);

        ((TextView) findViewById(R.id.tvEditTitle)).setText(titleText);
        input = (EditText) findViewById(R.id.etEditMessage);
        input.setText(inputText);
        // The cursor starts after the old text.
        input.setSelection(input.getText().length());

        Button positiveButton = (Button) findViewById(R.id.bEditPositive);
        positiveButton.setText(positiveText);
        // The listener is attached as given; the dialog stays open until the listener dismisses
        // it.
        positiveButton.setOnClickListener(positiveListener);
        Button negativeButton = (Button) findViewById(R.id.bEditNegative);
        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(negativeListener);
    }
}
