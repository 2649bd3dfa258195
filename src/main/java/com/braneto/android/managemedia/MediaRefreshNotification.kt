/*
 * Data-free marker class; instances carry nothing beyond their type.
 */
package com.braneto.android.managemedia

class MediaRefreshNotification
