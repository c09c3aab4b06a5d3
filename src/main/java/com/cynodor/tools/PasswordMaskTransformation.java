/*
 * Replaces the text that a password field draws with a view of it in which every character reads
 * as '*', keeping the original's length. The platform asks getTransformation for that view.
 * subSequence and toString stay masked, so no slice or copy of the view reveals the text.
 */
package com.cynodor.tools;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every character of a field as '*' (instead of the platform's dots).
 */
public class PasswordMaskTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedText(source);
    }

    /**
     * A view of the source text with each character read as '*'.
     */
    private static class MaskedText implements CharSequence {
        private final CharSequence source;

        MaskedText(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new MaskedText(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < length(); i++) {
                text.append('*');
            }
            return text.toString();
        }
    }
}
