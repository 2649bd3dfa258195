/*
 * Base EditText that draws its text in a font loaded from app assets, at the path each subclass
 * supplies. All three standard view constructors apply it, except in the layout editor preview.
 */
package com.braneto.android.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText

abstract class BublEditText : EditText {

    /**
     * Read inside the constructors, before subclass initializers run, so overrides must not depend
     * on subclass state.
     */
    protected abstract val fontFilePath: String

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        if (!isInEditMode) {
            typeface = Typeface.createFromAsset(context.assets, fontFilePath)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            typeface = Typeface.createFromAsset(context.assets, fontFilePath)
        }
    }

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            typeface = Typeface.createFromAsset(context.assets, fontFilePath)
        }
    }
}
