/*
 * Holds the question types and their JSON form. Question is what QuizBank hands out. QuestionSnap
 * is the same data as LockState stores it. LockState is a whole round: snapshots, current index,
 * counters and the answers array. from() throws JSONException when a required key is missing.
 */
package com.telvirio.shared.data

import org.json.JSONArray
import org.json.JSONObject

/** 一道题；retry 表示从最近做过的题里再拿出来的（重考）。 */
data class Question(
    val id: String, val subjectId: String, val subjectName: String, val stem: String,
    val options: List<String>, val answer: Int, val explain: String, val retry: Boolean = false
)

/** 存进锁定状态的题目快照。 */
data class QuestionSnap(
    val id: String, val subjectId: String, val subjectName: String, val stem: String,
    val options: List<String>, val answer: Int, val explain: String, val retry: Boolean
) {
    fun toQuestion() = Question(id, subjectId, subjectName, stem, options, answer, explain, retry)

    fun json(): JSONObject = JSONObject().put("id", id).put("subject_id", subjectId).put("subject", subjectName)
        .put("stem", stem).put("options", JSONArray(options)).put("answer", answer).put("explain", explain).put("retry", retry)

    companion object {
        fun of(q: Question) = QuestionSnap(q.id, q.subjectId, q.subjectName, q.stem, q.options, q.answer, q.explain, q.retry)

        // On read, explain and retry may be absent; every other key is required.
        fun from(o: JSONObject) = QuestionSnap(o.getString("id"), o.getString("subject_id"), o.getString("subject"),
            o.getString("stem"), strings(o.getJSONArray("options")), o.getInt("answer"), o.optString("explain"), o.optBoolean("retry"))
    }
}

/**
 * Shared by the bank loader, question snapshots and the recent-id list.
 */
internal fun strings(a: JSONArray): List<String> = List(a.length()) { a.getString(it) }

/** 一轮答题的进度，关掉再进时续答。 */
data class LockState(
    val lockId: String, val items: List<QuestionSnap>, val index: Int, val correct: Int, val wrong: Int,
    val appended: Int, val startedAt: Long, val rewardPending: Int, val fixed: Int, val stacked: Boolean,
    val answers: JSONArray
) {
    fun json(): JSONObject = JSONObject().put("lock_id", lockId).put("items", JSONArray(items.map { it.json() }))
        .put("index", index).put("correct", correct).put("wrong", wrong).put("appended", appended)
        .put("started_at", startedAt).put("reward_pending", rewardPending).put("fixed", fixed).put("stacked", stacked)
        .put("answers", answers)

    companion object {
        fun from(o: JSONObject): LockState {
            val a = o.getJSONArray("items")
            // answers is optional, so a saved state without it resumes with an empty array.
            return LockState(o.getString("lock_id"), List(a.length()) { QuestionSnap.from(a.getJSONObject(it)) },
                o.getInt("index"), o.getInt("correct"), o.getInt("wrong"), o.getInt("appended"), o.getLong("started_at"),
                o.getInt("reward_pending"), o.getInt("fixed"), o.getBoolean("stacked"), o.optJSONArray("answers") ?: JSONArray())
        }
    }
}
