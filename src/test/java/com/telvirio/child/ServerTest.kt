/*
 * These tests drive the child app against a real stub server process. They play the parent's side
 * through Stub.parent and then call repo.heartbeat so the device picks up each change. Every test
 * body runs inside stub.use, so the server process is destroyed when the test ends, and calling
 * stub.close mid-test makes later requests fail.
 */
package com.telvirio.child

import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Flows that cross to the parent's server, against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
class ServerTest : AppTest() {
    // JUnit builds a new instance for each test method, so each test gets its own server process
    // on its own port.
    private val stub = Stub()
    // The getter builds a new JSONObject on every access, so fields put for one parent call never
    // carry into the next.
    private val device get() = JSONObject().put("device_id", repo.prefs.deviceId)

    init {
        // AppTest's init has already set the unreachable address, because superclass initializers
        // run first. This line overrides it before the device registers.
        repo.prefs.server = stub.url
        store.savePolicy(JSONObject().put("question_count", 3))
        repo.ensureRegistered("孩子的平板")
    }

    // dialog presses the positive button and then idles the looper, so the result of the request
    // can be awaited with waitFor.
    private fun useKit(a: QuizLockActivity) {
        a.click(R.id.kitBar)
        dialog()
    }

    @Test fun kitIsTakenByServer() = stub.use {
        // One kit is granted, and the heartbeat pulls it down, so the label shows a count of 1.
        stub.parent("/parent/grant", device.put("added", 1))
        repo.heartbeat()
        val a = lock()
        assertEquals("小锦囊 × 1", a.text(R.id.tvKitLabel))
        useKit(a)
        waitFor { a.text(R.id.tvKitLabel) == "下一题" }
        assertTrue(a.text(R.id.tvFeedback).startsWith("正确答案是"))
        a.click(R.id.kitBar)
        assertEquals("小锦囊已用完", a.text(R.id.tvKitLabel))
        // This resets only the local count. The server still holds zero, so the next use is
        // refused by the server rather than locally.
        store.setKits(1)
        useKit(a)
        waitFor { a.text(R.id.tvLockWarn) == "小锦囊已经用完了" }
        // With the process gone, the third attempt fails on the network and shows the retry
        // warning instead of the empty warning.
        stub.close()
        useKit(a)
        waitFor { a.text(R.id.tvLockWarn) == "没扣成功，再试一次" }
    }

    @Test fun parentGrantsUnlocksAndSetsPolicy() = stub.use {
        val a = lock()
        stub.parent("/parent/grant", device.put("title", "爸爸").put("added", 2))
        repo.heartbeat()
        assertEquals("爸爸赏给你2个小锦囊，要省着用哦", a.text(R.id.tvFeedback))
        // This advances the main looper clock four seconds before the kit label is read.
        idle(4)
        assertEquals("小锦囊 × 2", a.text(R.id.tvKitLabel))
        stub.parent("/parent/unlock", device)
        repo.heartbeat()
        assertTrue(a.isFinishing)
        // The lock screen has finished, so this grant is expected as a toast. No title is sent
        // here, and the expected text names the parent differently.
        stub.parent("/parent/grant", device.put("added", 1))
        repo.heartbeat()
        idle()
        assertEquals("家长赏给你1个小锦囊，要省着用哦", ShadowToast.getTextOfLatestToast())
        stub.parent("/parent/policy", device.put("policy", JSONObject().put("question_count", 2)))
        repo.heartbeat()
        // A new lock screen shows two questions, so the server policy replaced the three saved
        // locally in init.
        assertEquals("第 1 / 2 题", lock().text(R.id.tvProgress))
    }

    @Test fun reportsWaitInQueueWhileOffline() = stub.use {
        // Nothing is expected to listen on loopback port 1, so the heartbeat and the first flush
        // cannot reach a server.
        repo.prefs.server = "http://127.0.0.1:1"
        repo.heartbeat()
        lock()
        QuizLockActivity.forceUnlock(app)
        // The failed flush must leave the unlock event in the queue, which the next assertion
        // checks.
        assertThrows(java.io.IOException::class.java) { repo.flushReports() }
        assertEquals(1, repo.queue.list("events").length())
        repo.prefs.server = stub.url
        repo.flushReports()
        val event = stub.device(repo.prefs.deviceId).getJSONArray("lock_events").getJSONObject(0)
        // The event reaches the server marked as offline, and flushing empties the local queue.
        assertEquals("parent_unlocked" to true, event.getString("result") to event.getBoolean("offline"))
        assertEquals(0, repo.queue.list("events").length())
    }

    @Config(qualifiers = "television") @Test fun tvPairsAndRenewsCode() = stub.use {
        var a = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // The pairing code is shown as two groups of three digits.
        waitFor { a.text(R.id.tvCode).matches(Regex("\\d{3} \\d{3}")) }
        assertNotNull(a.findViewById<ImageView>(R.id.imgQr).drawable)
        assertTrue(a.text(R.id.tvCodeTip).matches(Regex("4:5\\d 后失效")))
        // Setting codeExpireAt to 1 pushes the expiry back. The wait then expects the tip to show
        // just under five minutes again.
        repo.codeExpireAt = 1
        waitFor { a.text(R.id.tvCodeTip).startsWith("4:5") }
        // The parent binds with whatever code the repo currently holds, so a renewed code is the
        // one used.
        stub.parent("/parent/bind", JSONObject().put("code", repo.code))
        repo.heartbeat()
        waitFor { a.text(R.id.tvTitle) == "孩子的设备" }
        stub.close()
        // Clearing bound with the server closed makes the new TV home try the network and report
        // the failure in its footer.
        repo.prefs.bound = false
        a = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        waitFor { a.text(R.id.tvFooter).startsWith("网络未连通：") }
    }
}
