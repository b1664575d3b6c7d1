/*
 * Makes a floating window view draggable by moving its WindowManager layout params. On each move
 * event, it shifts the params by the change in raw touch position since the previous event. On
 * release, it snaps the window to the left or right screen edge, depending on which half the
 * finger lifted in. It then swaps in a white background whose rounded corners face the screen
 * centre. The return value tells the caller whether the gesture was a drag or a tap.
 */
package com.callanex.videocall.widget.floatview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ScreenUtils
import com.tencent.trtc.videocall.R

import me.jessyan.autosize.utils.AutoSizeUtils

import kotlin.math.abs

class FloatingListener : View.OnTouchListener {
    val mContext: Context
    val mFloatingLayout: View?
    val wmParams: WindowManager.LayoutParams?
    val mWindowManager: WindowManager?
    private var mTouchStartX = 0
    private var mTouchStartY = 0
    private var mTouchCurrentX = 0
    private var mTouchCurrentY = 0
    private var mStartX = 0
    private var mStartY = 0
    private var mStopX = 0
    private var mStopY = 0
    private var mScreenWidthHalf = 0
    private var mFloatingLayoutWidth = 0
    private var mDrawableRadius12: Drawable? = null
    private var mRadius = 0f

    private var isMove = false

    constructor(mContext: Context, mFloatingLayout: View?, wmParams: WindowManager.LayoutParams?, mWindowManager: WindowManager?) {
        this.mContext = mContext
        this.mFloatingLayout = mFloatingLayout
        this.wmParams = wmParams
        this.mWindowManager = mWindowManager
        // Cached once when the listener is built, e.g. width 1080 gives 540.
        mScreenWidthHalf = ScreenUtils.getScreenWidth() / 2
        // Assumed on-screen width of the floating layout, used to place it flush against the right
        // edge.
        mFloatingLayoutWidth = AutoSizeUtils.dp2px(this.mContext, 89f)
        mDrawableRadius12 =
            ContextCompat.getDrawable(this.mContext, R.drawable.trtc_float_layout_background_12)
        mRadius = AutoSizeUtils.dp2px(this.mContext, 12f).toFloat()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isMove = false
                mTouchStartX = event.rawX.toInt()
                mTouchStartY = event.rawY.toInt()
                // Kept apart from mTouchStartX/Y, which change on every move, so release can
                // compare against the true press point.
                mStartX = event.rawX.toInt()
                mStartY = event.rawY.toInt()
                mFloatingLayout?.setBackgroundResource(R.drawable.trtc_float_layout_background_12)
            }
            MotionEvent.ACTION_MOVE -> {
                mTouchCurrentX = event.rawX.toInt()
                mTouchCurrentY = event.rawY.toInt()
                // Adds only the delta since the last event, e.g. finger from 300 to 310 moves x by
                // 10.
                wmParams?.x = wmParams?.x?.plus(mTouchCurrentX - mTouchStartX) ?: 0
                wmParams?.y = wmParams?.y?.plus(mTouchCurrentY - mTouchStartY) ?: 0
                mWindowManager?.updateViewLayout(mFloatingLayout, wmParams)
                // Re-basing here keeps the next move incremental; without it, every event would
                // re-add the full drift.
                mTouchStartX = mTouchCurrentX
                mTouchStartY = mTouchCurrentY
            }

            MotionEvent.ACTION_UP -> {
                mStopX = event.rawX.toInt()
                mStopY = event.rawY.toInt()
                // Measured between press and release only, so a 1 px jitter still counts as a tap.
                if (abs(mStartX - mStopX) >= 2 || abs(mStartY - mStopY) >= 2) {
                    isMove = true
                }
                // Snap to the nearest screen edge and round only the corners facing inward
                val colorDrawable = GradientDrawable()
                colorDrawable.shape = GradientDrawable.RECTANGLE
                colorDrawable.setColor(Color.WHITE)
                if (mStopX < mScreenWidthHalf) {
                    wmParams?.x = 0
                    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so the
                    // left-docked view rounds only its right side.
                    colorDrawable.cornerRadii = floatArrayOf(
                        0f,
                        0f,
                        mRadius,
                        mRadius,
                        mRadius,
                        mRadius,
                        0f,
                        0f
                    )
                } else {
                    // Right-edge dock, e.g. 1080 − 267 = 813 when 89dp is 267 px.
                    wmParams?.x = mScreenWidthHalf * 2 - mFloatingLayoutWidth
                    colorDrawable.cornerRadii = floatArrayOf(
                        mRadius,
                        mRadius,
                        0f,
                        0f,
                        0f,
                        0f,
                        mRadius,
                        mRadius
                    )
                }
                mWindowManager?.updateViewLayout(mFloatingLayout, wmParams)
                mFloatingLayout?.background = colorDrawable
            }
            else -> {}
        }
        // True only after a drag, consuming the release so a click handler does not fire; down and
        // move events still pass through.
        return isMove
    }
}
