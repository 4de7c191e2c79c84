/*
 * Keeps the child's local state in one SharedPreferences file, one key per part: the policy JSON,
 * the in-progress LockState, subject scores, recent ids, kit count and per-day counters. Writes
 * use apply, so readers in the same process see them at once while the disk write happens later.
 */
package com.telvirio.shared.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 本机存储：策略、答题进度、科目配额、最近做过的题、小锦囊和今日计数。 */
class ConfigStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("child_config", Context.MODE_PRIVATE)

    fun policy() = JSONObject(sp.getString("policy", null) ?: "{}")
    fun config() = ChildConfig.of(policy())
    fun savePolicy(p: JSONObject) = sp.edit().putString("policy", p.toString()).apply()

    /**
     * A saved lock that fails to parse reads as null, as if no round were in progress.
     */
    fun lockState(): LockState? = sp.getString("lock", null)?.let { runCatching { LockState.from(JSONObject(it)) }.getOrNull() }
    fun saveLockState(s: LockState) = sp.edit().putString("lock", s.json().toString()).apply()
    fun clearLockState() = sp.edit().remove("lock").apply()

    /** 各科目累积的出题配额，跨轮次保留。 */
    fun scores(): MutableMap<String, Int> = JSONObject(sp.getString("scores", null) ?: "{}")
        .let { o -> o.keys().asSequence().associateWithTo(HashMap()) { o.getInt(it) } }
    fun saveScores(m: Map<String, Int>) = sp.edit().putString("scores", JSONObject(m).toString()).apply()

    /** 最近做过的 30 道题。 */
    fun recentIds(): List<String> = strings(JSONArray(sp.getString("recent", null) ?: "[]"))
    /**
     * Moves repeated ids to the end and keeps the newest 30; for example, [a,b,c] plus [b,d] gives
     * [a,c,b,d].
     */
    fun addRecent(ids: List<String>) =
        sp.edit().putString("recent", JSONArray((recentIds() - ids.toSet() + ids).takeLast(30)).toString()).apply()

    fun kitsLeft() = sp.getInt("kits", 0)
    fun setKits(n: Int) = sp.edit().putInt("kits", n).apply()

    // ---- 今日计数，换日归零 ----
    fun addAnswer(asked: Int, correct: Int, fixed: Int) = addToday(asked, correct, fixed, 0)
    fun recordUnlock(correct: Int) = addToday(0, 0, 0, 1)
    fun todayAsked() = today("asked")
    fun todayCorrect() = today("correct")
    fun todayFixed() = today("fixed")
    fun todayUnlocks() = today("unlocks")

    private fun day() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Counters belong to the stored day; once the date differs, every counter reads 0.
     */
    private fun today(k: String) = if (sp.getString("day", null) == day()) sp.getInt(k, 0) else 0
    private fun addToday(vararg n: Int) {
        val e = sp.edit()
        // All four counters are rewritten with today's stamp, so the first write on a new day
        // starts from 0 plus the increment.
        DAY.forEachIndexed { i, k -> e.putInt(k, today(k) + n[i]) }
        e.putString("day", day()).apply()
    }

    private companion object { val DAY = listOf("asked", "correct", "fixed", "unlocks") }
}
