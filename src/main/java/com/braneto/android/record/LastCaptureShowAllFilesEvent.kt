/*
 * An empty class with no fields or methods, usable only as a marker type.
 */
package com.braneto.android.record

class LastCaptureShowAllFilesEvent
