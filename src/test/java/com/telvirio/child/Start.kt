/*
 * Renders the launcher screens under Robolectric with native graphics, so drawing produces real
 * pixels. For each screen it prints the visible texts and writes a PNG named after it into
 * target/.
 */
package com.telvirio.child

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (`mvn -q test -Dtest=Start`): the launcher screens against stubs/server.py, printed and saved to target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    /**
     * No stub is started here, so the child home renders while pointing at AppTest's unreachable
     * address.
     */
    @Test fun childHome() = show(Robolectric.buildActivity(ChildMainActivity::class.java).setup().get(), "child_main")

    /**
     * These qualifiers fix a 960 by 540 landscape television configuration, so the capture has a
     * set size.
     */
    @Config(qualifiers = "w960dp-h540dp-land-television")
    @Test fun tvHome() = Stub().use { stub ->
        repo.prefs.server = stub.url
        val a = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // The capture waits until the code tip is filled, which means a code came back from the
        // stub.
        waitFor { a.findViewById<TextView>(R.id.tvCodeTip).text.endsWith("后失效") }
        show(a, "tv_home")
    }

    private fun show(a: Activity, name: String) {
        val root = a.window.decorView
        println("== ${a.javaClass.simpleName}: " + texts(root).joinToString(" | "))
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a zero width or
        // height, so show needs an activity that has been set up.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory, and opening the stream throws if target/
        // does not exist. PNG is lossless, so the quality value has no effect.
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: target/$name.png")
    }

    /**
     * This walks depth first in child order and keeps only TextViews that are shown and not blank.
     * EditText and Button extend TextView, so their text is listed too.
     */
    private fun texts(v: View): List<String> = when {
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.isShown && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
