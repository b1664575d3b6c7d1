/*
 * Drives FloatingListener with synthetic touch events on a view that has been added to the
 * Robolectric window manager, then checks how the listener moves and snaps that window. setUp
 * builds one view and one WindowManager.LayoutParams, and both the listener and the assertions
 * share them. Each test therefore reads the listener's effect straight from params.x, params.y and
 * the view's background. touch() feeds an event to onTouch directly and returns its result, which
 * tells whether the listener consumed the event.
 */
package com.callanex.videocall.widget.floatview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.Utils
import com.tencent.trtc.videocall.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingListenerTest {
    private lateinit var view: View
    private lateinit var params: WindowManager.LayoutParams
    private lateinit var listener: FloatingListener

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Utils.init(app)
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        view = View(app)
        params = WindowManager.LayoutParams()
        // The view is added before the listener is built, so params is the window's own layout
        // params and can later be compared with view.layoutParams.
        windowManager.addView(view, params)
        listener = FloatingListener(app, view, params, windowManager)
        view.setOnTouchListener(listener)
    }

    private fun touch(action: Int, x: Float, y: Float): Boolean {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both the current uptime and the meta state is 0; every call
        // obtains a new event.
        return listener.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun dragMovesWindowAndSnapsToLeftEdge() {
        // Pressing is not consumed and swaps the background to the drawable resource checked next.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100f, 200f))
        assertEquals(R.drawable.trtc_float_layout_background_12, shadowOf(view.background).createdFromResId)
        touch(MotionEvent.ACTION_MOVE, 110f, 205f)
        touch(MotionEvent.ACTION_MOVE, 130f, 215f)
        // Offsets are measured from the down point, so the last move gives 130-100 = 30 and
        // 215-200 = 15; the earlier move to (110, 205) does not add to them.
        assertEquals(30, params.x)
        assertEquals(15, params.y)
        assertEquals(params, view.layoutParams)

        // A release after a drag is consumed, and with x at 30 in the left half the window snaps
        // to 0. The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the right corners are rounded.
        assertTrue(touch(MotionEvent.ACTION_UP, 130f, 215f))
        assertEquals(0, params.x)
        val background = view.background as GradientDrawable
        assertArrayEquals(floatArrayOf(0f, 0f, 12f, 12f, 12f, 12f, 0f, 0f), background.cornerRadii, 0f)
    }

    @Test
    fun tapOnRightHalfSnapsToRightEdgeAndIsNotConsumed() {
        touch(MotionEvent.ACTION_DOWN, 250f, 100f)
        // A release one pixel from the press is treated as a tap and returns false, yet the window
        // still snaps; the press at x 250 lies in the right half.
        assertFalse(touch(MotionEvent.ACTION_UP, 251f, 101f))
        // The default screen is 320 px wide at density 1, so 89dp is 89 px.
        assertEquals(320 - 89, params.x)
        val background = view.background as GradientDrawable
        // Snapped to the right edge, only the left corners, the first and last pairs, are rounded.
        assertArrayEquals(floatArrayOf(12f, 12f, 0f, 0f, 0f, 0f, 12f, 12f), background.cornerRadii, 0f)
    }
}
