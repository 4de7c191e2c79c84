/*
 * Turns the stored policy JSON into typed settings, with a default for each missing field. An
 * empty policy gives guard on, a 30-minute interval, 5 questions and ratios of math 40, chinese 30
 * and english 30. The key "version" maps to policyVersion.
 */
package com.telvirio.shared.data

import org.json.JSONObject

/** 家长下发的策略；没收到过策略时用默认值。ratios：科目 id → 出题比例（%）。 */
data class ChildConfig(
    val deviceName: String, val guardOn: Boolean, val intervalMin: Int, val questionCount: Int,
    val allowAppend: Int, val stackUnfinished: Boolean, val policyVersion: Int, val ratios: Map<String, Int>
) {
    companion object {
        fun of(p: JSONObject) = ChildConfig(
            p.optString("device_name", "孩子的设备"), p.optBoolean("guard_on", true), p.optInt("interval_min", 30),
            p.optInt("question_count", 5), p.optInt("allow_append", 1), p.optBoolean("stack_unfinished", true),
            p.optInt("version", 0),
            p.optJSONObject("ratios")?.let { r -> r.keys().asSequence().associateWith { r.getInt(it) } }
                ?: mapOf("math" to 40, "chinese" to 30, "english" to 30)
        )
    }
}
