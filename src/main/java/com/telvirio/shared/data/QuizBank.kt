/*
 * Loads the bundled bank once and caches it. buildRound spreads a round over subjects by their
 * ratios, using a running score per subject that the caller keeps and passes back, so the balance
 * carries over between rounds. pickFromSubject finds one replacement within a subject.
 */
package com.telvirio.shared.data

import android.content.Context
import org.json.JSONArray

/** 内置题库 assets/quiz_bank.json：按科目比例出题。 */
object QuizBank {
    @Volatile private var bank: List<Question>? = null

    private fun all(ctx: Context): List<Question> = bank ?: run {
        val subjects = JSONArray(ctx.assets.open("quiz_bank.json").bufferedReader().use { it.readText() })
        List(subjects.length()) { subjects.getJSONObject(it) }.flatMap { s ->
            val qs = s.getJSONArray("questions")
            List(qs.length()) { i ->
                val o = qs.getJSONObject(i)
                Question(o.getString("id"), s.getString("id"), s.getString("name"), o.getString("stem"),
                    strings(o.getJSONArray("options")), o.getInt("answer"), o.optString("explain"))
            }
        }.also { bank = it }
    }

    /**
     * 出 n 道不在 exclude 里的题。每出一题，有题可出的科目各按比例加配额，配额最高的科目出题并扣掉总比例；
     * 配额存在 scores 里跨轮次累积，比例为 0 的科目不出题。
     */
    fun buildRound(ctx: Context, cfg: ChildConfig, n: Int, exclude: Collection<String>, scores: MutableMap<String, Int>): List<Question> {
        // Excluded ids and zero-ratio subjects never enter the pool. The shuffle decides which
        // question of a subject comes first and how ties are broken.
        val pool = all(ctx).filter { it.id !in exclude && (cfg.ratios[it.subjectId] ?: 0) > 0 }.shuffled().toMutableList()
        val out = ArrayList<Question>()
        while (out.size < n && pool.isNotEmpty()) {
            val live = pool.map { it.subjectId }.distinct()
            live.forEach { scores[it] = (scores[it] ?: 0) + cfg.ratios.getValue(it) }
            val s = live.maxBy { scores.getValue(it) }
            // For example, ratios 60/40 starting from empty scores pick math (60 vs 40, then math
            // goes to -40), chinese (20 vs 80), math (80 vs 20), chinese (40 vs 60) and math (100
            // vs 0). That is 3 math and 2 chinese.
            scores[s] = scores.getValue(s) - live.sumOf { cfg.ratios.getValue(it) }
            out += pool.first { it.subjectId == s }.also { pool.remove(it) }
        }
        return out
    }

    /** 同科目里没用过的一道：先挑最近没做过的，没有再从最近做过的里拿（标为重考）。 */
    fun pickFromSubject(ctx: Context, subjectId: String, used: Collection<String>, recent: Collection<String>): Question? {
        val left = all(ctx).filter { it.subjectId == subjectId && it.id !in used }.shuffled()
        return left.firstOrNull { it.id !in recent } ?: left.firstOrNull()?.copy(retry = true)
    }
}
