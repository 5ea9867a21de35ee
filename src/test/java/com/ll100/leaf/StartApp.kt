/*
 * Runs the app under Robolectric, either from launch or through sign-in when -Dlogin is given. It
 * waits for the screen it ends on to fill a list, then lays that window out at the configured size
 * and saves it as a PNG. Last, it prints the activity's class and its visible texts. views
 * flattens the view tree once for the wait check and again for the text listing.
 */
package com.ll100.leaf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, with Robolectric as its host (not a test of a job; see the README's
 * start command): the stand-in server at the config asset's address, the launcher, and, given
 * -Dlogin and -Dpassword, the sign-in screen typed into and followed to the main screen. It saves a
 * picture of the screen it ends on to target/start-screen.png and prints that screen's activity and texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        val login = System.getProperty("login")
        // Without -Dlogin only the launcher runs; a missing -Dpassword becomes an empty password
        // rather than null.
        val screen = if (login == null) launch() else signIn(login, System.getProperty("password").orEmpty())
        val root = screen.window.decorView

        // Lets the screen's requests come back: until a list on it is filled, or ten seconds.
        val end = System.currentTimeMillis() + 10000
        // Each pass drains the main looper so queued results reach the screen, then sleeps 50 ms
        // to give work off the main thread time. Ten seconds thus allow about 200 passes, and a
        // screen with no filled list waits the whole time.
        while (System.currentTimeMillis() < end && !views(root).any { it is RecyclerView && it.isShown && (it.adapter?.itemCount ?: 0) > 0 }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One last drain runs what the final pass left queued before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val metrics = screen.resources.displayMetrics
        // Measuring and laying out at exact screen pixels gives the window a real size to draw
        // into; at xhdpi, density 2, 360 by 640 dp is 720 by 1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val picture = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen: ${screen.javaClass.name}")
        println("Picture: $file")
        println("Texts:")
        // Only views that are shown, have some part on screen and hold non-blank text are printed,
        // in tree order.
        views(root).filter { it is TextView && it.isShown && it.getGlobalVisibleRect(Rect()) && it.text.isNotBlank() }.forEach { println("  ${(it as TextView).text}") }
    }

    /**
     * Lists a view and then, depth first, all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
