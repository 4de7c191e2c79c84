/*
 * AppTest hands each test the application, its ConfigStore and ChildRepo. It also provides helpers
 * that drive Robolectric's main looper, read and click views, answer dialogs and open the lock
 * screen. Stub launches the Python stub server as a child process on a free port and blocks until
 * it accepts connections. It then sends the parent's requests as JSON.
 */
package com.telvirio.child

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telvirio.shared.data.ConfigStore
import org.json.JSONObject
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.*
import java.time.Duration

/** What the tests share: the app's own parts, offline unless a test starts the stub. */
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()!!
    val store = ConfigStore(app)
    val repo = ChildRepo.get(app)

    /**
     * Every test starts offline against loopback port 1 and with QuizLockActivity.active cleared.
     * Subclass initializers run after this one and may override the server.
     */
    init { repo.prefs.server = "http://127.0.0.1:1"; QuizLockActivity.active = false }

    /**
     * With the default of 0, this runs only the tasks already due and does not advance the clock.
     */
    fun idle(sec: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    fun started() = shadowOf(app).nextStartedActivity
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun lock(stack: Boolean = false) = Robolectric.buildActivity(QuizLockActivity::class.java,
        Intent(app, QuizLockActivity::class.java).putExtra(QuizLockActivity.EXTRA_STACK, stack)).setup().get()!!

    /** Types into the latest dialog's field, if given, and presses its positive button. */
    fun dialog(input: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The custom view's first child is taken to be the EditText. The !! throws if the dialog
        // has no custom view.
        if (input != null) (d.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(input)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Runs the main looper until cond holds (background threads post back to it). */
    fun waitFor(cond: () -> Boolean) {
        // The loop runs at most 200 rounds of 100 ms looper time plus 20 ms real sleep. That
        // allows 20 s on the looper and at least 4 s of wall time before timing out.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}

/** stubs/server.py on a free port, and the parent's side of it. */
class Stub : AutoCloseable {
    /**
     * Binding port 0 lets the OS choose a free port. The socket is closed at once so the server
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * inheritIO sends the server's output to the test console. The script path resolves against
     * the working directory.
     */
    private val proc = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()

    /**
     * This retries a connection every 50 ms until one succeeds, so the tests only send requests
     * once the server is listening.
     */
    init { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50) }

    /**
     * Setting doOutput makes HttpURLConnection send a POST, and without a body it sends a GET. For
     * a status of 400 or above, the error stream is read, so error bodies are parsed as JSON too.
     */
    fun parent(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }

    fun device(id: String) = parent("/parent/device?device_id=$id")

    /**
     * waitFor blocks until the process has exited after destroy.
     */
    override fun close() { proc.destroy(); proc.waitFor() }
}
