/*
 * Runs under Robolectric to show a FloatingListener moving a window-managed view as touch events
 * arrive, printing the layout params after each event. It also shows a UserInfo surviving an
 * Intent written to a Parcel and read back. Nothing is asserted; results only go to standard
 * output.
 */
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.Utils
import com.callanex.videocall.widget.floatview.FloatingListener
import com.tencent.trtc.base.entity.UserInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example of 001_com: drags a floating window and passes a UserInfo through an Intent. */
@RunWith(RobolectricTestRunner::class)
class FloatingExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Utils.init(app)
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = View(app)
        val params = WindowManager.LayoutParams()
        windowManager.addView(view, params)
        // The listener gets the same params object that was added with the view, and the prints
        // below read its x and y.
        view.setOnTouchListener(FloatingListener(app, view, params, windowManager))

        val t = SystemClock.uptimeMillis()
        // One drag along x from 20 to 220 at y 50, with every event stamped with the same time t.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_MOVE to 220f, MotionEvent.ACTION_UP to 220f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
            println("touch $action at x=$x -> window at (${params.x}, ${params.y})")
        }

        val parcel = Parcel.obtain()
        Intent().putExtra("user", UserInfo("1001", "Ann", isVideoAvailable = true)).writeToParcel(parcel, 0)
        // Rewinds the parcel so the Intent is read from its start.
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel)
        // Lets getParcelableExtra find the UserInfo class when the extras are unparcelled.
        intent.setExtrasClassLoader(UserInfo::class.java.classLoader)
        println("user back from the Intent: " + intent.getParcelableExtra<UserInfo>("user"))
    }
}
