/*
 * Kinds of media action panel, with None meaning no panel.
 */
package com.braneto.android.mediaInfo.ui

enum class MediaActionPanelType {
    EditableMedia,
    Explore,
    LastCapture,
    None
}
