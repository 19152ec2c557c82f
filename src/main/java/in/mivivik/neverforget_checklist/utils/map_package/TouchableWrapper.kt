/*
 * A FrameLayout that watches touches passing through it to tell a longer press or drag from a
 * quick tap. When a finger stays down longer than 200 ms, the host MapActivity is told that the
 * user moved the map.
 */
package `in`.mivivik.neverforget_checklist.utils.map_package

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout

import `in`.mivivik.neverforget_checklist.views.MapActivity

class TouchableWrapper(context: Context) : FrameLayout(context) {

    private val SCROLL_TIME: Long = 200
    private var lastTouched: Long = 0
    /**
     * The context must be a MapActivity, or construction throws ClassCastException.
     */
    private var updateMapAfterUserInteraction: UpdateMapAfterUserInteraction =
        context as MapActivity

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouched = SystemClock.uptimeMillis()
            }
            // Example: down at 1000 ms and up at 1350 ms gives 350 > 200, so the callback runs; an
            // up at 1150 ms gives 150, so it does not.
            MotionEvent.ACTION_UP -> if (SystemClock.uptimeMillis() - lastTouched > SCROLL_TIME) {
                updateMapAfterUserInteraction.onUpdateMapAfterUserInteraction()
            }
        }
        // Every event is still passed on, so the map's own gestures keep working.
        return super.dispatchTouchEvent(ev)
    }

    interface UpdateMapAfterUserInteraction {
        fun onUpdateMapAfterUserInteraction()
    }
}
