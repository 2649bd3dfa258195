package com.braneto.android.mediaInfo.ui

/**
 * Readable anywhere but settable only inside this file.
 */
var editTextPadding = 10

    private set

var rightMarginLarge = 40

    private set

var rightMarginSmall = 30

    private set
