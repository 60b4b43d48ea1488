/*
 * An EditText with two public fields, an identifier string and a canned-question field, that
 * callers set and read; the constructors only pass through to EditText.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalverex.sdk.model.JalverexCannedQuestionField;

public class JalverexEditText extends EditText {

    public String identifier;
    public JalverexCannedQuestionField field;

    public JalverexEditText(Context context) {
        super(context);
    }

    public JalverexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
