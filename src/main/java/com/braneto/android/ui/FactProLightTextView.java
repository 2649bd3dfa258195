/*
 * A BublTextView whose only change is the font asset path, which getFontFilePath returns from the
 * FaktProLight string resource. All three constructors delegate to the superclass unchanged.
 */
package com.braneto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.braneto.android.R;

@SuppressWarnings("UnusedDeclaration")
public class FactProLightTextView extends BublTextView {
    public FactProLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FactProLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FactProLightTextView(Context context) {
        super(context);
    }

    @Override
    protected String getFontFilePath() {
        return getResources().getString(R.string.FaktProLight);
    }
}
