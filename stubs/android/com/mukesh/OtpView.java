// Stand-in for the OtpView library (com.mukesh:otpview), which no registry here serves: an
// EditText holding a fixed number of characters, with the members this app calls.
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The OtpView library draws a separate box for each character itself; this stub is a plain edit
 * field that only limits the length to itemCount and reports a full entry.
 */
public class OtpView extends AppCompatEditText {

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
    }

    /**
     * Here the drawable becomes the background of the whole field, whereas the library draws it
     * behind each character box.
     */
    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    /**
     * Shows each character as the mask; null shows the digits themselves.
     */
    public void setMaskingChar(String mask) {
        setTransformationMethod(mask == null ? null : new MaskTransformation(mask.charAt(0)));
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.completionListener = listener;
    }

    private static class MaskTransformation implements TransformationMethod {
        private final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new CharSequence() {
                @Override
                public int length() {
                    return source.length();
                }

                @Override
                public char charAt(int index) {
                    return mask;
                }

                @Override
                public CharSequence subSequence(int start, int end) {
                    char[] masked = new char[end - start];
                    java.util.Arrays.fill(masked, mask);
                    return new String(masked);
                }

                @Override
                public String toString() {
                    return subSequence(0, length()).toString();
                }
            };
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        }
    }
}
