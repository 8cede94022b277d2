/*
 * The view owns the code as an Editable. The input connection made in onCreateInputConnection
 * edits that Editable, a TextWatcher span on it redraws the view and notifies the listener, and
 * onDraw paints one cell per possible digit from its contents. All typing arrives through the soft
 * keyboard's input connection; no key events are handled here.
 */
package com.elvalio.itelmobiledialer.customview.editcodeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.nurtelecom.salam.R;

/**
 * Entry of a numeric code (the sign-up code sent by SMS), one digit per cell. The digits come
 * from the soft keyboard through EditCodeInputConnection, which takes digits only, no more than
 * android:maxLength of them (6 when not set), and removes one on delete. The listener hears the
 * whole code after each change.
 */
public class EditCodeView extends View {

    /**
     * The namespace used to read android:maxLength from the XML attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The same object EditCodeInputConnection edits through getEditable.
     */
    private final Editable editable = new SpannableStringBuilder();
    /**
     * Fixes the number of cells, the measured width and the connection's limit; read once.
     */
    private final int maxLength;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private EditCodeListener listener;

    public EditCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // android:maxLength="4" gives four cells; without the attribute there are six.
        maxLength = attrs == null ? 6 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 6);
        density = getResources().getDisplayMetrics().density;
        textPaint.setColor(0xFF212121);
        // The digits are drawn at 24sp.
        textPaint.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        linePaint.setStrokeWidth(2 * density);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Puts the caret at 0, since input connections edit at the selection.
        Selection.setSelection(editable, 0);
        // SpannableStringBuilder calls a TextWatcher span on every change. INCLUSIVE_INCLUSIVE at
        // 0..0 lets the span keep covering the text as it grows from empty.
        editable.setSpan(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
                if (listener != null) {
                    // The full code after each change: "1234" after the fourth digit, "" after the
                    // last delete.
                    listener.onCodeChanged(s.toString());
                }
            }
        }, 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * The text the input connection edits: the digits entered so far.
     */
    public Editable getEditable() {
        return editable;
    }

    /**
     * How many digits a whole code has.
     */
    public int getMaxLength() {
        return maxLength;
    }

    public void setEditCodeListener(EditCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Tells the system this view takes text, so the soft keyboard can connect to it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        // NO_EXTRACT_UI keeps a landscape keyboard from opening a full-screen editor over the
        // cells.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
        // A new connection each time the keyboard asks, given the same limit.
        return new EditCodeInputConnection(this, maxLength);
    }

    /**
     * A tap focuses the view and opens the soft keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only when the finger lifts. Returning true takes the whole gesture, so the down
        // event leads to this up.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
            // Reports the tap as a click, for accessibility.
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each cell wants 40dp and the view 56dp of height. At density 2 with six cells that is
        // 480px wide plus padding.
        int cell = (int) (40 * density);
        // resolveSize keeps to the parent's EXACTLY or AT_MOST limit.
        setMeasuredDimension(resolveSize(cell * maxLength + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (56 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Each cell: its digit over a line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        // The cells share whatever width the view gets, so a wider view spreads them out.
        float cellWidth = (getWidth() - left - getPaddingRight()) / (float) maxLength;
        // The line sits one stroke width above the bottom padding.
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        float gap = 6 * density;
        // The digit's baseline is 12dp above the line.
        float baseline = bottom - 12 * density;
        for (int i = 0; i < maxLength; i++) {
            float cellLeft = left + i * cellWidth;
            // Each line is inset 6dp on both sides so neighbouring lines stay apart.
            canvas.drawLine(cellLeft + gap, bottom, cellLeft + cellWidth - gap, bottom, linePaint);
            // Cells past the entered digits show only their line.
            if (i < editable.length()) {
                canvas.drawText(editable, i, i + 1, cellLeft + cellWidth / 2, baseline, textPaint);
            }
        }
    }
}
