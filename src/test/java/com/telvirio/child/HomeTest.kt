/*
 * Robolectric tests for the guard countdown, the TV media pause, the paired TV home and the phone
 * home. Each test starts from a one-minute interval and a fixed device name, so the countdown is
 * 60 seconds. lock, idle, started, dialog, text and click come from AppTest.
 */
package com.telvirio.child

import android.media.AudioManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** The guard, the TV home when paired and the child home. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Before fun oneMinute() = store.savePolicy(JSONObject().put("interval_min", 1).put("device_name", "客厅电视"))

    private fun guardOff() = store.savePolicy(store.policy().put("guard_on", false))

    @Test fun guardOpensLockAfterIntervalAndHoldsWhileUp() {
        Robolectric.buildService(GuardService::class.java).create()
        // reset set 60 seconds, so no lock is expected until the 60th decrement; that lock carries
        // EXTRA_STACK.
        idle(59)
        assertNull(started())
        idle(1)
        assertTrue(started().getBooleanExtra(QuizLockActivity.EXTRA_STACK, false))
        // After reset, remainSec is back to 60. Ticks change nothing while active is set or the
        // guard is off, so it still reads 60.
        GuardService.reset(app)
        QuizLockActivity.active = true
        idle(5)
        QuizLockActivity.active = false
        guardOff()
        idle(5)
        assertEquals(60, GuardService.remainSec)
    }

    @Config(qualifiers = "television") @Test fun tvMusicPausedForLockAndResumedAfter() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setIsMusicActive(true)
        Robolectric.buildService(GuardService::class.java).create()
        idle(60)
        lock()
        QuizLockActivity.forceUnlock(app)
        lock()
        QuizLockActivity.forceUnlock(app)
        // Expects exactly one pause and one play across two lock cycles, since TvMediaGate resumes
        // only after its own pause and clears its flag when it does.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY),
            audio.dispatchedMediaKeyEvents.filter { it.action == KeyEvent.ACTION_UP }.map { it.keyCode })
    }

    @Config(qualifiers = "television") @Test fun tvHomePairedShowsGuardSettingsAndWarning() {
        repo.prefs.bound = true
        Robolectric.buildService(GuardService::class.java).create()
        val a = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        idle(1)
        // Expects 00:59 after one tick of the 60-second interval.
        assertEquals(listOf("客厅电视", "正在守护这台电视", "00:59", "下次出题 · 今日已答 0 次"),
            listOf(R.id.tvTitle, R.id.tvSub, R.id.tvBig, R.id.tvFooter).map { a.text(it) })
        idle(1)
        assertEquals("00:58", a.text(R.id.tvBig))
        guardOff()
        idle(1)
        assertEquals("已暂停", a.text(R.id.tvBig))
        a.click(R.id.btnSettings)
        dialog("0000")
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        a.click(R.id.btnSettings)
        // The wrong PIN is expected to show a toast, and the default PIN to open
        // ChildMainActivity.
        dialog("1234")
        assertEquals(ChildMainActivity::class.java.name, started().component!!.className)
        a.click(R.id.tvWarn)
        assertEquals(ShotGuideActivity::class.java.name, started().component!!.className)
        val guide = Robolectric.buildActivity(ShotGuideActivity::class.java).setup().get()
        (guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
    }

    @Test fun childHomeTellsDeviceOwnerPausesAndChangesPin() {
        val a = Robolectric.buildActivity(ChildMainActivity::class.java).setup().get()
        val box = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Nothing in this test makes the app device owner, so the hint ends with the adb command
        // built from the package name.
        assertTrue((box.getChildAt(0) as TextView).text.endsWith("dpm set-device-owner com.telvirio.child/.AdminReceiver"))
        val button = box.getChildAt(1) as TextView
        button.performClick()
        // One click turns guard_on from its default true to false and relabels the button.
        assertEquals(false to "恢复守护", store.config().guardOn to button.text.toString())
        button.performLongClick()
        dialog("5678")
        assertEquals("5678", repo.prefs.parentPin)
    }
}
