package com.braneto.android.managemedia

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

/**
 * Grid view that exposes APIs to simulate selecting multiple items with a drag gesture across
 * multiple thumbs
 */
class MultiSelectGridView(context: Context, attrs: AttributeSet) : GridView(context, attrs) {

    /**
     * Runs before the property initializers below. initialize() only installs listeners, which
     * read those properties later.
     */
    init {
        initialize()
    }

    var isSelectMode: Boolean = false
    var isLongPress: Boolean = false
    var multiSelectGridViewListener: MultiSelectGridViewListener? = null
    /**
     * -1 in startIndex and endIndex means no drag in progress.
     */
    var startIndex: Int = -1
    var endIndex: Int = -1
    var currentSelectionIndices: MutableList<Int> = ArrayList()

    fun initialize() {
        onItemLongClickListener = object : OnItemLongClickListener {
            // didEnterSelectMode fires only on the first long press. Returning true consumes the
            // press, and the range is seeded at the pressed item.
            override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
                if (!isSelectMode && multiSelectGridViewListener != null) {
                    multiSelectGridViewListener?.didEnterSelectMode()
                }

                isSelectMode = true
                isLongPress = true
                gestureTouchStarted(position)
                gestureTouchChanged(position)
                return true
            }
        }

        setOnTouchListener(View.OnTouchListener { v, event ->
            // TODO: verify this works for all models of phones. There seems to be un-ignorable touch handling
            // at the top and bottom edges of the screen
            if (isLongPress) {
                // Moves over no item (-1) are ignored; lifting the finger ends the drag wherever it is.
                val currentPosition = pointToPosition(event.x.toInt(), event.y.toInt())
                if (event.action == MotionEvent.ACTION_MOVE && currentPosition >= 0) {
                    gestureTouchChanged(currentPosition)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    gestureTouchEnded()
                    isLongPress = false
                }
            }
            // Returning false leaves the event to GridView's own handling, such as scrolling.
            false
        })
    }

    private fun gestureTouchStarted(startPosition: Int) {
        currentSelectionIndices.clear()
        startIndex = startPosition
    }

    private fun gestureTouchEnded() {
        startIndex = -1
        endIndex = -1
    }

    private fun gestureTouchChanged(currentPosition: Int) {
        // Work is done only when the pointer reaches a different item.
        if (currentPosition != endIndex) {
            endIndex = currentPosition
            // Scroll grid view if necessary
            if (currentPosition <= firstVisiblePosition + numColumns - 1) {
                // Scrolls when the pointer is in the first or last visible row, by 1.4 columns
                // over 1000 ms: columnWidth 200 gives 280 px.
                smoothScrollBy(-(1.4 * columnWidth).toInt(), 1000)
            } else if (currentPosition >= lastVisiblePosition - numColumns + 1) {
                smoothScrollBy((1.4 * columnWidth).toInt(), 1000)
            }

            // Update selections
            var rangeMin = Math.min(startIndex, endIndex)
            val rangeMax = Math.max(startIndex, endIndex)

            // Deselect previously selected items
            for (index in currentSelectionIndices) {
                // Only items this drag selected can be unchecked; items checked before it stay
                // checked. Dragging 5→8 then back to 6 unchecks 7 and 8.
                val isInRange = index <= rangeMax && index >= rangeMin
                if (!isInRange) {
                    setItemChecked(index, false)
                    multiSelectGridViewListener?.onItemDeselected(index)
                }
            }

            // This drag's selections still in range stay its own.
            currentSelectionIndices.retainAll { it in rangeMin..rangeMax }

            // Update current selections
            if (rangeMin <= rangeMax) {
                // Select items that have not been selected yet
                for (i in rangeMin..rangeMax) {
                    // Already-checked items are not reported again, nor taken as this drag's.
                    if (!isItemChecked(i)) {
                        setItemChecked(i, true)
                        multiSelectGridViewListener?.onItemSelected(i)

                        // Maintain the current selection state
                        if (!currentSelectionIndices.contains(i)) {
                            currentSelectionIndices.add(i)
                        }
                    }
                }
            }
        }
    }

    fun getViewByPosition(position: Int): View? {
        val firstPosition = firstVisiblePosition
        val lastPosition = lastVisiblePosition

        return if (position < firstPosition || position > lastPosition) {
            null // child with the given position is not currently visible
        } else {
            // Children exist only for visible rows, so the index is relative: first visible 12,
            // position 15 gives child 3.
            getChildAt(position - firstPosition)
        }
    }
}
