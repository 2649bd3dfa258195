/*
 * A BublTextView that overrides getFontFilePath to return the FaktProSemiBold string resource. Its
 * constructors pass their arguments straight to the superclass.
 */
package com.braneto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.braneto.android.R;

public class FactProSemiBoldTextView extends BublTextView {
    public FactProSemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FactProSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FactProSemiBoldTextView(Context context) {
        super(context);
    }

    @Override
    protected String getFontFilePath() {
        return getResources().getString(R.string.FaktProSemiBold);
    }
}
