/*
 * Robolectric tests of QuizLockActivity without a server, plus direct tests of QuizBank's rules.
 * Each test starts with 3 questions, all math. answer reads the current question from the saved
 * LockState and clicks either its right option or the next one modulo 4.
 */
package com.telvirio.child

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.widget.LinearLayout
import com.telvirio.shared.data.ChildConfig
import com.telvirio.shared.data.QuizBank
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

/** The quiz lock on its own, offline, and the bank's rules under it. */
@RunWith(RobolectricTestRunner::class)
class QuizLockTest : AppTest() {
    private fun ratios(vararg r: Pair<String, Int>) = JSONObject().put("question_count", 3).put("ratios", JSONObject(r.toMap()))

    @Before fun threeMath() = store.savePolicy(ratios("math" to 100))

    private fun answer(a: QuizLockActivity, right: Boolean) {
        val s = store.lockState()!!
        val q = s.items[s.index]
        a.findViewById<LinearLayout>(R.id.options).getChildAt(if (right) q.answer else (q.answer + 1) % 4).performClick()
        idle(1)
    }

    @Test fun rightAnswersUnlockAndRecord() {
        val a = lock()
        assertEquals(listOf("第 1 / 3 题", "数学"), listOf(a.text(R.id.tvProgress), a.text(R.id.tvSubject)))
        val ids = store.lockState()!!.items.map { it.id }
        repeat(3) { answer(a, true) }
        assertTrue(a.isFinishing)
        // Expects the state cleared, one unlock counted, the countdown reset to the default 30
        // minutes and 3 answers queued.
        assertEquals(listOf(null, 1, 30 * 60, 3),
            listOf(store.lockState(), store.todayUnlocks(), GuardService.remainSec, repo.queue.list("answers").length()))
        assertEquals(ids.toSet(), store.recentIds().toSet())
        assertEquals("今日 答 3 · 对 3 · 更正 0", lock().text(R.id.tvToday))
        // The just-recorded ids are excluded from the next round, so none repeat.
        assertTrue(store.lockState()!!.items.none { it.id in ids })
    }

    @Test fun wrongAnswerSwapsSameSubjectAndOwesCappedReward() {
        // Uses 50/50 math and english with appending off. Each wrong answer is expected to swap in
        // a same-subject question; the expected total goes from 4 to 6 after three more.
        store.savePolicy(ratios("math" to 50, "english" to 50).put("allow_append", 0))
        val a = lock()
        val first = store.lockState()!!.items[0]
        answer(a, false)
        val swapped = store.lockState()!!.items[0]
        assertTrue(swapped.id != first.id && swapped.subjectId == first.subjectId)
        assertEquals("第 1 / 4 题", a.text(R.id.tvProgress))
        repeat(3) { answer(a, false) }
        assertEquals("第 1 / 6 题", a.text(R.id.tvProgress))
        answer(a, true)
        assertEquals("奖励题 2 道", a.text(R.id.tvReward))
    }

    @Test fun resumesStacksOnceAndStartsOverWhenOld() {
        answer(lock(), true)
        assertEquals("第 2 / 3 题", lock().text(R.id.tvProgress))
        // A stacked lock is expected to add one round of 3 to the unfinished round. A state 25
        // hours old is expected to give way to a fresh round of 3.
        assertEquals("第 2 / 6 题", lock(stack = true).text(R.id.tvProgress))
        answer(lock(stack = true), true)
        assertEquals("第 3 / 6 题", lock(stack = true).text(R.id.tvProgress))
        store.saveLockState(store.lockState()!!.copy(startedAt = System.currentTimeMillis() - 25 * 3600_000L))
        assertEquals("第 1 / 3 题", lock().text(R.id.tvProgress))
    }

    @Test fun emptyBankLeavesOnlyParentUnlock() {
        // A zero ratio empties buildRound's pool. The lock is expected to show the empty-bank text
        // and to stay open after a grant.
        store.savePolicy(ratios("math" to 0))
        val a = lock()
        assertEquals("题库暂时没有可用题目", a.text(R.id.tvStem))
        QuizLockActivity.showGrant("妈妈", 1)
        idle(5)
        assertFalse(a.isFinishing)
    }

    @Test fun parentPin() {
        val a = lock()
        a.click(R.id.btnHelp)
        dialog("0000")
        assertEquals("PIN 不正确", a.text(R.id.tvFeedback))
        a.click(R.id.btnHelp)
        dialog("1234")
        // The default PIN is expected to queue a parent_unlocked lock event.
        assertEquals("parent_unlocked", repo.queue.list("events").getJSONObject(0).getString("result"))
    }

    @Test fun lockTaskNeedsDeviceOwner() {
        assertTrue(lock().text(R.id.tvLockWarn).startsWith("未设为设备所有者"))
        val admin = ComponentName(app, AdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        val a = lock()
        // Once the shadow reports device owner, the lock is expected to run in lock task with the
        // package on the allow list.
        assertTrue(shadowOf(a).isLockTask && app.packageName in app.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(admin))
    }

    @Config(qualifiers = "television") @Test fun tvStaysQuietWithoutDeviceOwner() = assertEquals("", lock().text(R.id.tvLockWarn))

    @Test fun leavingBringsItBack() {
        // Pausing the lock is expected to start it again.
        Robolectric.buildActivity(QuizLockActivity::class.java).setup().pause()
        idle(1)
        assertEquals(QuizLockActivity::class.java.name, started().component!!.className)
    }

    @Test fun roundsFollowRatiosWithCarriedCredit() {
        // Matches the 60/40 trace in buildRound, and english at ratio 0 is never drawn.
        val round = QuizBank.buildRound(app, ChildConfig.of(ratios("math" to 60, "chinese" to 40, "english" to 0)), 5, emptyList(), HashMap())
        assertEquals(mapOf("math" to 3, "chinese" to 2), round.groupingBy { it.subjectId }.eachCount())
        val half = ChildConfig.of(ratios("math" to 50, "english" to 50))
        val scores = HashMap<String, Int>()
        // With one shared scores map, every other pick is a 50/50 tie broken by pool order, and
        // the next pick goes to the other subject. So math wins exactly 2 of 4.
        assertEquals(2, List(4) { QuizBank.buildRound(app, half, 1, emptyList(), scores)[0] }.count { it.subjectId == "math" })
    }

    @Test fun replacementTakesRecentOnlyWhenNoFreshIsLeft() {
        // buildRound stops when the pool empties, so this returns the whole math pool up to 99.
        val math = QuizBank.buildRound(app, store.config(), 99, emptyList(), HashMap()).map { it.id }
        // Two questions are unused and only the last is recent, so the fresh one is returned and
        // retry is false.
        assertFalse(QuizBank.pickFromSubject(app, "math", math.dropLast(2), math.takeLast(1))!!.retry)
        // Only the last question is unused and it is recent, so it comes back as a retry copy.
        assertEquals(math.last() to true, QuizBank.pickFromSubject(app, "math", math.dropLast(1), math).let { it!!.id to it.retry })
    }
}
