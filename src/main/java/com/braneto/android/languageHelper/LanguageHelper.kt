/*
 * Picks the app's language code from the device locale. Any locale whose first two letters contain
 * "zh" maps to "zh", so "zh" gives "zh" and "fr" gives "en".
 */
package com.braneto.android.languageHelper

import android.content.Context

object LanguageHelper {
    val chinaLocale = "zh"

    @JvmStatic
    fun language(context: Context): String {
        val locale = context.resources.configuration.locale.language
        val lang = locale.substring(0, 2)
        return if (lang.contains(chinaLocale))
            chinaLocale
        else "en"
    }

    @JvmStatic
    fun isLanguageCn(context: Context): Boolean = language(context) == chinaLocale
}
