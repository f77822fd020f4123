/*
 * Custom view acting as its own text editor: the soft keyboard reaches it through the
 * InputConnection, hardware keys through onKeyDown, and both end in addDigit or removeDigit, which
 * edit the pin buffer and redraw. The buffer never holds more than PIN_LENGTH digits, and
 * handlePin is called when the sixth digit lands. The buffer is kept after that until clearText
 * empties it.
 */
package com.calsanix.quavevia.ui.authentication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * PIN input: takes digits from the number keyboard and draws one dot per position, filled for
 * each digit typed. A full PIN goes to the listener.
 */
public class PinEntryView extends View {
    public static final int PIN_LENGTH = 6;

    public interface OnPinEnteredListener {
        void handlePin(String pin);
    }

    private final StringBuilder pin = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPinEnteredListener listener;

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // A tap refocuses the view and brings the keyboard back.
        setOnClickListener(v -> openKeyboard());
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.listener = listener;
    }

    public void openKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void clearText() {
        pin.setLength(0);
        invalidate();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method attach to this view through
        // onCreateInputConnection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for a numeric password keyboard; the no-extract flag keeps the full-screen edit box
        // away in landscape.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Every committed character passes through addDigit, so pasted "12a3" adds 1, 2
                // and 3.
                for (int i = 0; i < text.length(); i++) {
                    addDigit(text.charAt(i));
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Removes exactly one digit whatever lengths the keyboard asks for.
                removeDigit();
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digit key codes are consecutive: KEYCODE_7 minus KEYCODE_0 is 7, giving '7'.
            addDigit((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            removeDigit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addDigit(char c) {
        // Non-digits and anything past the sixth digit are ignored.
        if (c < '0' || c > '9' || pin.length() >= PIN_LENGTH) {
            return;
        }
        pin.append(c);
        invalidate();
        // Runs once per full entry, since further digits are refused until clearText.
        if (pin.length() == PIN_LENGTH && listener != null) {
            listener.handlePin(pin.toString());
        }
    }

    private void removeDigit() {
        if (pin.length() > 0) {
            pin.setLength(pin.length() - 1);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp tall, for example 96 px at density 2; resolveSize lets the parent's spec cap it.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is split into seven so six centres sit one step apart with a step of margin:
        // width 700 gives centres at 100 through 600.
        float step = getWidth() / (float) (PIN_LENGTH + 1);
        // A quarter of the smaller of step and height: step 100 and height 96 give radius 24 and
        // stroke width 8.
        float radius = Math.min(step, getHeight()) / 4f;
        paint.setColor(Color.parseColor("#0D5BD9"));
        paint.setStrokeWidth(radius / 3f);
        for (int i = 0; i < PIN_LENGTH; i++) {
            paint.setStyle(i < pin.length() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(step * (i + 1), getHeight() / 2f, radius, paint);
        }
    }
}
