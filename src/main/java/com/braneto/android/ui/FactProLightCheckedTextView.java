/*
 * A CheckedTextView that draws its text in the FaktProLight font asset. Each constructor calls
 * init, which loads the asset named by getFontFilePath and applies it as the typeface. Outside
 * edit mode, every instance loads the asset anew.
 */
package com.braneto.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.braneto.android.R;

public class FactProLightCheckedTextView extends CheckedTextView {

    public FactProLightCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FactProLightCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FactProLightCheckedTextView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    private void init() {
        // isInEditMode is true in the layout editor preview, where the font is not loaded.
        if (!isInEditMode()) {
            Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), getFontFilePath());
            setTypeface(typeFace);
        }
    }

    /**
     * Protected, so a subclass can return another asset path for init to load.
     */
    protected String getFontFilePath() {
        return getResources().getString(R.string.FaktProLight);
    }
}
