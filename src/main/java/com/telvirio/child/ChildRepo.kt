/*
 * Connects the child device to the parent server and keeps the local state that goes with it.
 * Every request goes through call, a JSON POST with the stored bearer token. call sets online and
 * lastError and throws ApiError on HTTP 400 and above. ensureRegistered has to store a token
 * before the other calls can authenticate. heartbeat copies the bound flag, kit count and any
 * newer policy into Prefs and ConfigStore, then runs each remote command. flushReports sends and
 * drains the persisted Queue.
 */
package com.telvirio.child

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.telvirio.shared.api.ApiError
import com.telvirio.shared.data.ConfigStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 与家长服务器的连接：注册、配对码、心跳（绑定、小锦囊、策略、远程指令）、扣小锦囊、上报。 */
class ChildRepo private constructor(private val app: Context) {

    companion object {
        /**
         * get reuses this instance only while its context is the same object as the caller's
         * application context; otherwise a new instance replaces it.
         */
        @Volatile private var one: ChildRepo? = null

        /** 每个进程一个（按应用上下文）。 */
        @Synchronized fun get(ctx: Context): ChildRepo =
            one?.takeIf { it.app === ctx.applicationContext } ?: ChildRepo(ctx.applicationContext).also { one = it }
    }

    val prefs = Prefs()
    val queue = Queue()
    private val store = ConfigStore(app)
    private val main = Handler(Looper.getMainLooper())

    @Volatile var online = true
    @Volatile var lastError = ""
    @Volatile var code = ""
    @Volatile var codeExpireAt = 0L
    /**
     * Registration is judged only by a non-blank stored token.
     */
    val registered get() = prefs.token.isNotBlank()
    val bound get() = prefs.bound

    fun isTelevision() =
        app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** 没注册就注册，然后领一个配对码。 */
    fun ensureRegistered(name: String) {
        // A failed register is swallowed; the check below then skips the ticket because no token
        // was stored, and the next call tries again.
        runCatching {
            if (!registered) call("/device/register", JSONObject().put("name", name)).let {
                prefs.deviceId = it.getString("device_id"); prefs.token = it.getString("token")
            }
        }
        if (registered) refreshTicket()
    }

    fun refreshTicket() {
        runCatching {
            val o = call("/device/ticket")
            code = o.getString("code"); codeExpireAt = o.getLong("expire_at")
            prefs.ticketCode = code; prefs.ticketExpire = codeExpireAt
        }
    }

    fun heartbeat() {
        runCatching {
            val o = call("/device/heartbeat")
            // A reply that lacks bound or kits stores false or 0, because the opt getters return
            // those when a field is missing.
            prefs.bound = o.optBoolean("bound")
            store.setKits(o.optInt("kits"))
            // The policy is saved only when its version differs from the stored one, and the whole
            // object replaces the local policy. So a local guard_on toggle, which keeps the
            // version, survives heartbeats until the version changes.
            o.optJSONObject("policy")?.let { if (it.optInt("version") != store.config().policyVersion) store.savePolicy(it) }
            val cmds = o.optJSONArray("commands") ?: JSONArray()
            // All commands share one runCatching, so an exception in one skips the rest of the
            // batch.
            for (i in 0 until cmds.length()) command(cmds.getJSONObject(i))
        }
    }

    private fun command(c: JSONObject) {
        when (c.optString("type")) {
            "grant" -> {
                val title = c.optString("title", "家长"); val added = c.optInt("added")
                // The toast is posted to the main thread because heartbeat runs on GuardService's
                // background executor.
                if (!QuizLockActivity.showGrant(title, added)) main.post {
                    Toast.makeText(app, "${title}赏给你${added}个小锦囊，要省着用哦", Toast.LENGTH_LONG).show()
                }
            }
            "unlock" -> QuizLockActivity.forceUnlock(app)
        }
    }

    /** 扣一个小锦囊；服务器拒绝时抛 ApiError。 */
    fun useKit(lockId: String) {
        // Nothing is caught here: IOException and ApiError reach the caller. The local count
        // changes only after the server returns kits_left.
        store.setKits(call("/kit/use", JSONObject().put("lock_event_id", lockId)).getInt("kits_left"))
    }

    /** 把队列里的锁定事件和作答一次发出去，发成功才出队；同一时间只发一批。 */
    @Synchronized fun flushReports() {
        // Both arrays are snapshotted before sending, so entries added while the request is in
        // flight stay after the snapshot.
        val events = queue.list("events"); val answers = queue.list("answers")
        if (events.length() + answers.length() == 0) return
        call("/report", JSONObject().put("lock_events", events).put("answers", answers))
        // This line is reached only if call returned; a failure throws first and leaves the queue
        // intact. For example, 2 events sent while a third was added leaves just the third.
        queue.drop(events.length(), answers.length())
    }

    private fun call(path: String, body: JSONObject = JSONObject()): JSONObject {
        val c = URL(prefs.server + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5000; c.readTimeout = 10000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = c.responseCode
            // Any HTTP status counts as reaching the server; only an IOException marks the device
            // offline.
            online = true
            val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON body becomes an empty object, so such an error reply yields the
            // message "HTTP <status>".
            val o = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
            if (status >= 400) throw ApiError(o.optString("error", "HTTP $status"))
            return o
        } catch (e: IOException) {
            online = false; lastError = e.message ?: e.toString()
            throw e
        } finally { c.disconnect() }
    }

    /** 本机设置。 */
    inner class Prefs {
        private val sp = app.getSharedPreferences("child_repo", Context.MODE_PRIVATE)
        /**
         * Falls back to a built-in default PIN until one is saved.
         */
        var parentPin: String get() = sp.getString("pin", null) ?: "1234"; set(v) = sp.edit().putString("pin", v).apply()
        var ticketCode: String get() = sp.getString("ticket", null) ?: ""; set(v) = sp.edit().putString("ticket", v).apply()
        var ticketExpire: Long get() = sp.getLong("ticket_expire", 0); set(v) = sp.edit().putLong("ticket_expire", v).apply()
        var deviceId: String get() = sp.getString("device_id", null) ?: ""; set(v) = sp.edit().putString("device_id", v).apply()
        var token: String get() = sp.getString("token", null) ?: ""; set(v) = sp.edit().putString("token", v).apply()
        var bound: Boolean get() = sp.getBoolean("bound", false); set(v) = sp.edit().putBoolean("bound", v).apply()
        /** 服务器地址，默认取字符串资源 server_url。 */
        var server: String get() = sp.getString("server", null) ?: app.getString(R.string.server_url)
            set(v) = sp.edit().putString("server", v).apply()
    }

    /** 待上报队列，存在本机，断网时留着下次再发。 */
    inner class Queue {
        private val sp = app.getSharedPreferences("child_queue", Context.MODE_PRIVATE)
        fun addLockEvent(o: JSONObject) = add("events", o)
        fun addAnswer(o: JSONObject) = add("answers", o)
        /**
         * All Queue methods lock the Queue, so an add cannot interleave with drop's
         * read-modify-write.
         */
        @Synchronized internal fun list(k: String) = JSONArray(sp.getString(k, null) ?: "[]")
        /**
         * Uses commit rather than apply, so the entry is written to disk when add returns.
         */
        @Synchronized private fun add(k: String, o: JSONObject) = sp.edit().putString(k, list(k).put(o).toString()).commit()
        @Synchronized internal fun drop(events: Int, answers: Int) {
            val e = sp.edit()
            for ((k, n) in listOf("events" to events, "answers" to answers))
                // Keeps entries from index n onward; for example, 5 stored with n = 3 leaves the
                // last 2.
                e.putString(k, list(k).let { a -> JSONArray(List(a.length() - n) { a.get(n + it) }) }.toString())
            e.commit()
        }
    }
}
