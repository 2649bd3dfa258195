/*
 * Launches the tutorial screen, either on demand or only while a stored boolean flag reads false,
 * and sets that flag once it has been shown.
 */
package com.braneto.android.onboarding

import android.content.Context
import android.content.Intent

import com.braneto.android.util.Preferences

object Onboarding {
    @JvmStatic
    fun showOnboardingIfNotShownBefore(context: Context) {
        val onboardingShowKey = "InitialOnBoarding"
        if (!Preferences.getBoolean(context, onboardingShowKey)) {
            showOnboarding(context)
            // The flag is saved right after the launch request, so later calls skip the tutorial
            // however it ends.
            Preferences.saveBoolean(context, onboardingShowKey, true)
        }
    }

    @JvmStatic
    fun showOnboarding(context: Context) {
        val intent = Intent(context, TutorialActivity::class.java)
        context.startActivity(intent)
    }
}
