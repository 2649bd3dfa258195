package com.braneto.android.networkservice

/**
 * Intent extra key holding the id of the provider that supplies the media.
 */
val PARAM_FROM_PROVIDER = "from_provider"
val PARAM_TO_PROVIDER = "to_provider"
