/*
 * Keeps an input method's edits to a code field within maxLength characters and works directly on
 * the Editable taken from the EditCodeView it serves. Hardware digit key-downs are turned into
 * commitText calls, so they pass the same length check as typed or pasted text. A delete key-up
 * removes the one character before the cursor.
 */
package com.elvalio.itelmobiledialer.customview.editcodeview;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public final class EditCodeInputConnection extends BaseInputConnection {

    private Editable editable;
    private int maxLength;

    /**
     * The target view must be an EditCodeView, or the cast throws ClassCastException.
     */
    EditCodeInputConnection(View targetView, int maxLength) {
        super(targetView, true);
        EditCodeView editCodeView = (EditCodeView) targetView;
        this.maxLength = maxLength;
        this.editable = editCodeView.getEditable();
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        boolean result;
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            // Acting only on ACTION_UP gives one deletion per key press.
            result = super.deleteSurroundingText(1, 0);
        }
        else {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
                // Commits the key map's digit, for example "7" for KEYCODE_7.
                commitText(String.valueOf(event.getKeyCharacterMap().getNumber(event.getKeyCode())), 1);
            }
            result = super.sendKeyEvent(event);
        }
        return result;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // All or nothing: with 5 characters held, maxLength 6 and text "12", 7 exceeds 6, so
        // nothing is inserted.
        boolean result = (this.editable.length() + text.length() <= maxLength);
        // Text that fits is committed whole, so a pasted or autofilled code keeps all its digits.
        return result && super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // Truncates only the composing text itself: with maxLength 4, "123456" becomes "1234",
        // whatever the Editable already holds.
        return super.setComposingText((text.length() > maxLength ? text.subSequence(0, maxLength) : text), newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean finishComposingText() {
        return super.finishComposingText();
    }
}
