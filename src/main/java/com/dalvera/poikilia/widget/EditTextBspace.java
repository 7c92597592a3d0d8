/*
 * An EditText that reports three things to one registered listener: focus changes, the back key
 * before the keyboard handles it, and a delete key press while the selection starts at the very
 * beginning of the text. onCreateInputConnection wraps the framework's input connection so that
 * key events sent by the soft keyboard pass through BspaceInputConnection.sendKeyEvent. Every
 * callback is skipped while no listener is set, and each intercepted event still goes on to the
 * default handling.
 */
package com.dalvera.poikilia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class EditTextBspace extends EditText {

    /**
     * Single listener; each callback site checks it for null, so leaving it unset just turns the
     * callbacks off.
     */
    private OnRemoveAttachmentListener listener;

    public interface OnRemoveAttachmentListener {
        void onFocused(boolean hasFocus);

        void onBackPressed();

        void onRemoveAttachment();
    }

    public void setOnRemoveAttachmentListener(OnRemoveAttachmentListener listener) {
        this.listener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new BspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method sees the key, so the listener hears back even while the
        // keyboard is showing; passing on super's result keeps the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(listener != null) listener.onBackPressed();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Called after super so the view's own focus state is already updated when the listener
        // runs.
        if (listener != null) listener.onFocused(focused);
    }

    public EditTextBspace(Context context) {
        super(context);
    }

    public EditTextBspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private class BspaceInputConnection extends InputConnectionWrapper {

        public BspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down action counts, so one press notifies once rather than for both down
            // and up; a selection start of 0 means the cursor sits at the beginning, for example
            // in an empty field.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
                getSelectionStart() == 0 &&
                listener != null) {
                listener.onRemoveAttachment();
            }

            // Forwarded in every case, so the delete still reaches the editor after the listener
            // is told.
            return super.sendKeyEvent(event);
        }
    }
}
