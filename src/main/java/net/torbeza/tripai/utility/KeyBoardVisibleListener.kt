/*
 * Measures the decor view's visible display frame after every global layout and passes its height
 * to listener only when it differs from the last height seen. Registration happens in init, so
 * callbacks start once the object is constructed. detachKeyboardListeners removes the observer
 * entry; until then, the view tree keeps this object and its listener reachable.
 */
package net.torbeza.tripai.utility

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window

class KeyBoardVisibleListener(
    private val window: Window,
    private val listener: (Int) -> Unit
) {
    private val windowVisibleDisplayFrame = Rect()
    /**
     * Starting at 0 makes the first layout with a nonzero frame report its height.
     */
    private var lastVisibleDecorViewHeight = 0

    private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Fills the same Rect on each pass instead of allocating a new one.
            window.decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
            val visibleDecorViewHeight = windowVisibleDisplayFrame.height()
            if (visibleDecorViewHeight != lastVisibleDecorViewHeight) {
                lastVisibleDecorViewHeight = visibleDecorViewHeight
                listener(lastVisibleDecorViewHeight)
            }
        }
    }

    init {
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    fun detachKeyboardListeners() =
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
}
