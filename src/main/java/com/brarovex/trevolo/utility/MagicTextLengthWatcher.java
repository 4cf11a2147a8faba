package com.brarovex.trevolo.utility;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the edited text at most maxLength characters long by cutting off what goes beyond.
 */
public class MagicTextLengthWatcher implements TextWatcher {

    private final int maxLength;

    public MagicTextLengthWatcher(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete calls this watcher again, and that second call finds the text within bounds.
        // With maxLength 5, a paste of "abcdefg" leaves "abcde".
        if (s.length() > maxLength) {
            s.delete(maxLength, s.length());
        }
    }
}
