/*
 * A BublTextView that overrides getFontFilePath to return the FaktProNormal string resource. Its
 * constructors pass their arguments straight to the superclass.
 */
package com.braneto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.braneto.android.R;

public class FactProNormalTextView extends BublTextView {
    public FactProNormalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FactProNormalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FactProNormalTextView(Context context) {
        super(context);
    }

    @Override
    protected String getFontFilePath() {
        return getResources().getString(R.string.FaktProNormal);
    }
}
