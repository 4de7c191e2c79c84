/*
 * Keeps the device behind a quiz round until the child finishes it. onCreate shows the page over
 * the keyguard, hides the system bars and tries lock task mode, then resumes a saved round or
 * builds a new one. Each answer updates the counters and the question list, saves a LockState
 * snapshot, and re-renders after a short delay. A wrong answer swaps in another question and adds
 * a pending reward question that later correct answers must pay off. A kit reveals the answer
 * through repo before moving on. When the index runs past the list, or a parent unlocks, closeLock
 * queues the lock event and the answer records and flushes them on a background thread.
 */
package com.telvirio.child

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.telvirio.child.databinding.ActivityQuizLockBinding
import com.telvirio.shared.api.ApiError
import com.telvirio.shared.data.ConfigStore
import com.telvirio.shared.data.LockState
import com.telvirio.shared.data.Question
import com.telvirio.shared.data.QuestionSnap
import com.telvirio.shared.data.QuizBank
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * 答题锁：答完本轮题目才解锁。
 *
 * 答错不锁死——送一道替题、记一道奖励题，答对才算还清。
 * 进度持久化（锁定状态），关掉再进接着答。答案进本地队列上报。
 * 电视形态：选项放大、用遥控焦点作答。
 */
class QuizLockActivity : AppCompatActivity() {

    /**
     * Holds a static pointer to the live instance so other components can reach it. Every call
     * goes through runOnUiThread, so callers may be on any thread.
     */
    companion object {
        const val EXTRA_STACK = "stack_due"
        /**
         * Set in onCreate and cleared in closeLock, or in onDestroy only while current still
         * points to the instance being destroyed.
         */
        @Volatile var active = false

        @Volatile private var current: QuizLockActivity? = null

        /** 返回是否在前台显示出来了（没开着锁屏则返回 false）。 */
        fun showGrant(title: String, added: Int): Boolean {
            // True only means the work was posted to the UI thread, not that it has already been
            // drawn.
            val a = current ?: return false
            a.runOnUiThread { a.showGrant(title, added) }
            return true
        }

        /** 把"+N"飞进小锦囊。 */
        fun flyKit(added: Int) {
            // current is read again inside the runnable, so if the lock closed in between, the
            // second read is null and nothing plays.
            current?.runOnUiThread { current?.playKitFly(added) }
        }

        /** 按家长解锁结束答题锁。 */
        fun forceUnlock(ctx: Context) {
            // Does nothing when no lock page exists; otherwise it ends the lock as
            // "parent_unlocked".
            val a = current ?: return
            a.runOnUiThread { a.unlockFromParent() }
        }
    }

    private lateinit var b: ActivityQuizLockBinding
    private lateinit var store: ConfigStore
    private lateinit var repo: ChildRepo
    /**
     * True on a TV and also on any device held in landscape, so a phone turned sideways gets the
     * large option layout too. It is re-evaluated on each access, so rotation takes effect at the
     * next render.
     */
    private val isTv: Boolean get() = repo.isTelevision() || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private val questions = ArrayList<Question>()
    /**
     * Ids of every question that entered this round, including ones later replaced. It is passed
     * as the exclusion set to QuizBank so replacements do not repeat, and it is saved to the
     * recent list on unlock.
     */
    private val usedIds = HashSet<String>()
    /**
     * Position in questions. A value equal to questions.size means the round is done, and render
     * then unlocks.
     */
    private var index = 0
    private var correctCount = 0
    private var wrongTotal = 0
    private var appendUsed = 0
    private var rewardPending = 0     // 待补的奖励题（答错加一，答对减一）
    private var fixedCount = 0        // 本锁定事件累计订正题数
    private var lockId = ""
    /**
     * Drives the 24-hour resume window in restoreOrStart and the started_at field of the report.
     */
    private var startedAt = System.currentTimeMillis()
    /**
     * Reset in each render. Answer durations are measured from it.
     */
    private var questionShownAt = 0L
    /**
     * One JSON record per answer or kit use. It is saved inside LockState and copied into the
     * report queue when the lock closes.
     */
    private val answers = JSONArray()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Blocks taps while an answer's delayed render or a kit request is pending. render sets it
     * back to false, and useKitNow does so when its request returns.
     */
    private var answering = false
    /**
     * Set once by closeLock. It stops onPause from relaunching and onDestroy from calling
     * TvMediaGate.forget.
     */
    private var unlocking = false
    private var stacked = false
    /**
     * The pending bring-back task from onPause. It is kept so a later onPause or onResume can
     * cancel it.
     */
    private var relaunch: Runnable? = null
    /**
     * A single daemon thread used only to flush reports. It is shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "quiz-report").apply { isDaemon = true } }

    // ---- 小锦囊 ----
    private lateinit var kitBar: View
    private lateinit var tvKitLabel: TextView
    private lateinit var tvKitHint: TextView
    /** 本题是否已用小锦囊（答案已公开，点此进下一题）。 */
    private var kitRevealed = false

    /**
     * current is assigned first so companion calls can find this instance. The kit views are
     * looked up before restoreOrStart, because render and the empty-round branch of buildRound
     * touch them, and an unset lateinit would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        active = true
        current = this
        // 保持亮屏，并能显示在锁屏之上、点亮屏幕
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These two calls need API 27 or higher. Older devices only get the keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        b = ActivityQuizLockBinding.inflate(layoutInflater)
        setContentView(b.root)
        hideBars()
        store = ConfigStore(this)
        repo = ChildRepo.get(this)
        b.tvDevice.text = store.config().deviceName
        // 电视形态：屏幕方向跟随用户设置
        if (repo.isTelevision()) runCatching { requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER }
        // Must come after setContentView, because warn writes into the binding.
        tryLockTask()
        kitBar = findViewById(R.id.kitBar)
        tvKitLabel = findViewById(R.id.tvKitLabel)
        tvKitHint = findViewById(R.id.tvKitHint)
        kitBar.setOnClickListener { askUseKit() }
        restoreOrStart()
        b.btnHelp.setOnClickListener { askParent() }
        b.btnHelp.isFocusable = true
        // The callback is enabled and has an empty body, so back presses never leave the page.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* 锁定期间吞掉返回键 */ }
        })
    }

    /** Device Owner 下进入 LockTask；做不到时在页上提示。 */
    private fun tryLockTask() {
        // There are three failure outcomes, and each ends in a visible warning. Not device owner:
        // the warning is shown except on a TV. Allow-list not written: lock task is not attempted.
        // Lock requested but mode still NONE.
        if (!DeviceOwner.isOwner(this)) {
            // 非电视时说清楚"这一页能被手动离开"
            if (!repo.isTelevision()) warn(
                "未设为设备所有者：Home 键、多任务仍可离开这一页。" +
                "设 DO 见受控端首页第 1 项。")
            return
        }
        if (!DeviceOwner.ensureLockTaskAllowed(this)) {
            // 没把自己写进白名单，拦不住离开
            warn("设备所有者已激活，但 LockTask 白名单没写进去，现在只是「屏幕固定」，可以被退出。")
            return
        }
        // A failure here is swallowed. The mode check below is what reports it.
        runCatching { startLockTask() }
        // 请求了却没进入锁定模式，要提示出来
        if (DeviceOwner.lockTaskMode(this) == android.app.ActivityManager.LOCK_TASK_MODE_NONE) {
            warn("已请求锁定，但系统没进入锁定模式（可能被其他设备管理器策略挡住）。")
        }
    }

    private fun warn(text: String) {
        b.tvLockWarn.text = text
        b.tvLockWarn.visibility = View.VISIBLE
    }

    /**
     * Lets the content draw edge to edge and hides the status and navigation bars. A swipe shows
     * them only briefly. onResume calls this again, because the bars can come back after the page
     * is paused.
     */
    private fun hideBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** 读进度续答（24 小时内）；没有现成状态就开新一轮。 */
    private fun restoreOrStart() {
        // Resumes only when a saved state exists, started no more than 86,400,000 ms ago, and has
        // questions. For example, a state started 25 hours ago is cleared and a new round begins
        // with a fresh lockId.
        val saved = store.lockState()
        if (saved != null && System.currentTimeMillis() - saved.startedAt <= 24 * 3600_000L && saved.items.isNotEmpty()) {
            lockId = saved.lockId
            startedAt = saved.startedAt
            questions.clear()
            questions.addAll(saved.items.map { it.toQuestion() })
            usedIds.addAll(saved.items.map { it.id })
            // The index is clamped to a valid slot. A state saved with index equal to the size,
            // written just before the final unlock, comes back showing the last question again.
            index = saved.index.coerceIn(0, questions.size - 1)
            correctCount = saved.correct
            wrongTotal = saved.wrong
            appendUsed = saved.appended
            rewardPending = saved.rewardPending
            fixedCount = saved.fixed
            stacked = saved.stacked
            // Earlier records are copied in so the seq numbers of new records continue from the
            // saved count.
            for (i in 0 until saved.answers.length()) answers.put(saved.answers.get(i))
            // Runs before render so any stacked questions are already counted in the progress
            // total.
            maybeStack(saved)
            render()
        } else {
            if (saved != null) store.clearLockState()
            lockId = UUID.randomUUID().toString()
            startedAt = System.currentTimeMillis()
            buildRound()
        }
    }

    /** 配置允许且带 EXTRA_STACK 时，给续答的这一轮再追加一组题（每轮只堆一次）。 */
    private fun maybeStack(saved: LockState) {
        // Stacking needs all three: the config flag, the intent extra, and a state that has not
        // stacked yet.
        val cfg = store.config()
        if (!cfg.stackUnfinished) return
        if (!intent.getBooleanExtra(EXTRA_STACK, false)) return
        if (saved.stacked) return                       // 本轮已经堆过，别再堆
        val scores = store.scores()
        // Asks for 1 to 5 questions and excludes both recent ids and this round's ids. scores is
        // saved back after the call, so anything buildRound records in it persists.
        val more = QuizBank.buildRound(this, cfg, cfg.questionCount.coerceIn(1, 5), store.recentIds() + usedIds, scores)
        store.saveScores(scores)
        if (more.isEmpty()) return
        questions.addAll(more)
        usedIds.addAll(more.map { it.id })
        stacked = true
        persist()
    }

    /**
     * Builds a fresh round. If the bank returns nothing, no state is saved and render returns at
     * once, so the parent PIN is the only way out.
     */
    private fun buildRound() {
        val cfg = store.config()
        val scores = store.scores()
        val qs = QuizBank.buildRound(this, cfg, cfg.questionCount.coerceIn(1, 5), store.recentIds(), scores)
        store.saveScores(scores)
        questions.clear()
        questions.addAll(qs)
        usedIds.addAll(qs.map { it.id })
        if (questions.isEmpty()) {
            b.tvStem.text = "题库暂时没有可用题目"
            b.tvFeedback.text = "请家长重新选择题库，或检查比例是否都调成了 0%。"
            b.btnHelp.text = "家长解锁"
            kitBar.visibility = View.GONE
        } else {
            persist()
            render()
        }
    }

    /**
     * Skipped for an empty round, so there is nothing to resume for it.
     */
    private fun persist() {
        if (questions.isEmpty()) return
        store.saveLockState(LockState(lockId, questions.map { QuestionSnap.of(it) }, index, correctCount, wrongTotal, appendUsed, startedAt, rewardPending, fixedCount, stacked, answers))
    }

    private fun render() {
        if (questions.isEmpty()) return   // 没题可出：只留家长解锁
        // All slots are answered, so any remaining reward questions are forgiven and the lock
        // closes.
        if (index >= questions.size) {
            // 题都答完 → 剩余奖励题清零并解锁
            if (rewardPending > 0) { rewardPending = 0; persist() }
            unlock()
            return
        }
        val q = questions[index]
        // Reward questions count toward the total. For example, 3 questions with index 1 and 2
        // pending shows "第 2 / 5 题".
        val total = questions.size + rewardPending
        b.tvProgress.text = "第 ${(index + 1).coerceAtMost(total)} / $total 题"
        b.tvSubject.text = q.subjectName + if (q.retry) " · 重考" else ""
        b.tvReward.visibility = if (rewardPending > 0) View.VISIBLE else View.GONE
        b.tvReward.text = "奖励题 $rewardPending 道"
        b.tvToday.text = "今日 答 ${store.todayAsked()} · 对 ${store.todayCorrect()} · 更正 ${store.todayFixed()}"
        b.tvStem.text = q.stem
        b.tvFeedback.text = ""
        // Ends the answer guard that answer() or useKitNow() set.
        answering = false
        questionShownAt = System.currentTimeMillis()

        // —— 答案已公开：选项只作对照、不可点，小锦囊条变成"下一题" ——
        if (kitRevealed) {
            b.options.removeAllViews()
            q.options.forEachIndexed { i, opt ->
                val isAns = (i == q.answer)
                val tv = TextView(this).apply {
                    text = "${'A' + i}.  $opt"
                    textSize = if (isTv) 21f else 15f
                    setTextColor(if (isAns) 0xFF7FE3AE.toInt() else 0xFF7A879E.toInt())
                    background = getDrawable(if (isAns) R.drawable.bg_opt_ok else R.drawable.bg_opt_dim)
                    setPadding(dp(if (isTv) 28 else 16), dp(if (isTv) 22 else 15), dp(if (isTv) 28 else 16), dp(if (isTv) 22 else 15))
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(if (isTv) 14 else 10) }
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = false
                    isFocusable = false
                }
                b.options.addView(tv)
            }
            b.tvFeedback.setTextColor(0xFF7FE3AE.toInt())
            b.tvFeedback.text = "正确答案是 ${'A' + q.answer}。${q.explain}"
            tvKitLabel.text = "下一题"
            tvKitHint.text = ""
            kitBar.alpha = 1f
            kitBar.isFocusable = true
            // Posted so the focus request runs after the new views are laid out.
            handler.post { kitBar.requestFocus() }
            return
        }

        // —— 作答态：小锦囊条显示剩余个数 ——
        val left = store.kitsLeft()
        tvKitLabel.text = if (left > 0) "小锦囊 × $left" else "小锦囊已用完"
        tvKitHint.text = ""
        // With no kits left, the bar is dimmed but stays focusable, so pressing it shows the "used
        // up" warning.
        kitBar.alpha = if (left > 0) 1f else 0.55f
        kitBar.isFocusable = true

        b.options.removeAllViews()
        q.options.forEachIndexed { i, opt ->
            val tv = TextView(this).apply {
                text = "${'A' + i}.  $opt"
                textSize = if (isTv) 21f else 15f
                setTextColor(0xFFE7ECF7.toInt())
                background = getDrawable(R.drawable.bg_opt)
                setPadding(dp(if (isTv) 28 else 16), dp(if (isTv) 22 else 15), dp(if (isTv) 28 else 16), dp(if (isTv) 22 else 15))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(if (isTv) 14 else 10) }
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { answer(i, this) }
            }
            b.options.addView(tv)
        }
        // TV text sizes are applied on every render, because isTv can change with orientation.
        if (isTv) {
            b.tvStem.textSize = 24f
            b.tvProgress.textSize = 15f
            b.tvSubject.textSize = 15f
            b.tvFeedback.textSize = 17f
            b.btnHelp.textSize = 16f
            // 电视：初始焦点给第一个选项
            handler.post { b.options.getChildAt(0)?.requestFocus() }
        }
    }

    /**
     * 正在答题时把赠语显示在本页：Toast + 反馈位文字，3 秒后"+N"飞进小锦囊。
     */
    private fun showGrant(title: String, added: Int) {
        Toast.makeText(this, "${title}赏给你${added}个小锦囊，要省着用哦", Toast.LENGTH_LONG).show()
        b.tvFeedback.setTextColor(0xFFFFD36A.toInt())   // 暖黄色
        b.tvFeedback.text = "${title}赏给你${added}个小锦囊，要省着用哦"
        // After 3 s the feedback is cleared only if it still holds the grant text, so answer
        // feedback written in the meantime is kept.
        handler.postDelayed({
            if (b.tvFeedback.text?.contains("赏给你") == true) b.tvFeedback.text = ""
            playKitFly(added)
        }, 3000)  // 赠语先停留 3 秒，再飞进小锦囊
    }

    /**
     * 把"+N"从屏幕正中飞进小锦囊（700ms），落下后小锦囊放大一下。
     */
    private fun playKitFly(added: Int) {
        val fly = TextView(this).apply {
            text = "+$added"
            textSize = 42f
            setTextColor(0xFFFFD36A.toInt())
            typeface = Typeface.DEFAULT_BOLD
        }
        val lp = FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER }
        b.root.addView(fly, lp)
        // Posted so the label has been laid out and has a size before its screen position is read.
        fly.post {
            val from = IntArray(2); val to = IntArray(2)
            fly.getLocationOnScreen(from)
            kitBar.getLocationOnScreen(to)
            // Moves the label from its own centre to the kit bar's centre. For example, a label
            // centred at x=540 and a bar centred at x=900 gives dx=360.
            val dx = (to[0] + kitBar.width / 2f) - (from[0] + fly.width / 2f)
            val dy = (to[1] + kitBar.height / 2f) - (from[1] + fly.height / 2f)
            fly.animate()
                .translationX(dx).translationY(dy)
                .scaleX(0.35f).scaleY(0.35f)
                .setDuration(700)
                .withEndAction {
                    b.root.removeView(fly)
                    // 收下：小锦囊微微鼓一下
                    kitBar.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120)
                        .withEndAction { kitBar.animate().scaleX(1f).scaleY(1f).setDuration(120).start() }
                        .start()
                    // render redraws the kit counter. It also rebuilds the options and restarts
                    // the question timer, so it waits while an answer or kit is pending: that one
                    // ends in its own render.
                    if (!answering) render() // 刷新计数
                }.start()
        }
    }

    /**
     * After a reveal, a press on the bar means "next question". Otherwise it checks the kit count
     * before asking for confirmation.
     */
    private fun askUseKit() {
        if (kitRevealed) { nextAfterKit(); return }
        val left = store.kitsLeft()
        if (left <= 0) { warn("小锦囊用完了，可以让家长再发几个"); return }
        AlertDialog.Builder(this)
            .setTitle("用小锦囊看答案？")
            .setMessage("用掉一个，还剩 ${left - 1} 个。看完按确认进入下一题。")
            .setPositiveButton("用") { _, _ -> useKitNow() }
            .setNegativeButton("不用", null)
            .show()
    }

    /**
     * 通过 repo 扣一个小锦囊，成功才公开答案；失败则提示。
     */
    private fun useKitNow() {
        // The guard stops double requests and option taps while the repo call runs on a separate
        // thread. The result is handled back on the UI thread.
        if (answering) return
        answering = true
        Thread {
            val r = runCatching { repo.useKit(lockId) }
            runOnUiThread {
                answering = false
                r.onSuccess {
                    kitRevealed = true
                    render()
                }.onFailure { e ->
                    val msg = (e as? ApiError)?.message
                    warn(msg?.ifBlank { null } ?: "没扣成功，再试一次")
                }
            }
        }.start()
    }

    /** 公开答案后确认：记一次答题，进下一题。 */
    private fun nextAfterKit() {
        // The kit record is written before index moves, so its duration uses the revealed
        // question's start time. kitRevealed is cleared before render, so the next question shows
        // in answering mode.
        questions.getOrNull(index)?.let { recordKit(it) }
        kitRevealed = false
        store.addAnswer(1, 0, 0)
        index += 1
        persist()
        render()
    }

    /** 用掉小锦囊也记一条作答：不算对，标记 used_kit。 */
    private fun recordKit(q: Question) {
        // Marked with user_answer -1 and correct false, so a kit use never counts as right.
        answers.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("lock_event_id", lockId)
            if (isUuid(q.id)) put("question_id", q.id)
            put("seq", answers.length() + 1)
            put("user_answer", -1)
            put("correct", false)
            // The elapsed time is clamped to 0..600,000 ms, so a question left open for hours
            // reports 10 minutes.
            put("duration_ms", (System.currentTimeMillis() - questionShownAt).toInt().coerceIn(0, 600_000))
            put("used_kit", true)
        })
    }

    private fun answer(i: Int, tv: TextView) {
        if (answering) return
        val q = questions[index]
        answering = true
        // Computed before any delayed step, so the render delay is not added to the recorded time.
        val costMs = (System.currentTimeMillis() - questionShownAt).toInt().coerceIn(0, 600_000)
        val cfg = store.config()
        if (i == q.answer) {
            // —— 答对 ——
            correctCount += 1
            record(q, i, true, costMs)
            store.addAnswer(1, 1, 0)
            tv.background = rounded(0xFF173F2E.toInt(), 0xFF35C07A.toInt())
            tv.setTextColor(0xFF7FE3AE.toInt())
            b.tvFeedback.setTextColor(0xFF7FE3AE.toInt())
            // A correct answer while a debt is pending pays off one reward question and counts a
            // fix. A replacement takes the same slot, so index does not move. For example, with 2
            // pending, the child answers correctly, 1 remains, and a new question appears at the
            // same position. Index advances only when no replacement is found.
            if (rewardPending > 0) {
                // 还债路径：清一道奖励题，并记一次订正
                rewardPending -= 1
                fixedCount += 1; store.addAnswer(0, 0, 1)
                val repl = pickReplacement(q)
                if (repl != null) { usedIds.add(repl.id); questions[index] = repl } else index += 1
                b.tvFeedback.text = if (rewardPending > 0) "答对了。奖励题还剩 $rewardPending 道" else "答对了，奖励题清完了"
                persist()
                handler.postDelayed({ render() }, 780)
            } else {
                b.tvFeedback.text = "答对了。${q.explain}"
                // index advances inside the delayed task. answering stays true until render, so
                // taps during the 620 ms are ignored.
                handler.postDelayed({ index += 1; persist(); render() }, 620)
            }
        } else {
            // —— 答错：送替题 + 记一道奖励题（有上限，防无底洞）——
            wrongTotal += 1
            record(q, i, false, costMs)
            store.addAnswer(1, 0, 0)
            tv.background = rounded(0xFF3A1B22.toInt(), 0xFFE05A6A.toInt())
            tv.setTextColor(0xFFFF9AA6.toInt())
            tv.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in))
            b.tvFeedback.setTextColor(0xFFFF9AA6.toInt())
            // 换一道题来做（优先同科目）
            pickReplacement(q)?.let { usedIds.add(it.id); questions[index] = it }
            // The cap is allowAppend, with a minimum of 1, times 3. allowAppend 0 gives a cap of
            // 3, and 2 gives 6. At the cap, a wrong answer only swaps the question.
            val cap = cfg.allowAppend.coerceAtLeast(1) * 3   // 奖励题封顶，不做无底洞
            val added = rewardPending < cap
            if (added) rewardPending += 1
            b.tvFeedback.text = if (added) "这题不对，记一道奖励题（共 $rewardPending 道），换一道先做着" else "这题不对，换一道同科目的。"
            persist()
            handler.postDelayed({ render() }, 780)
        }
    }

    /**
     * Tries the same subject first, then falls back to one question from a general round. The
     * fallback gets a throwaway scores map that is never saved.
     */
    private fun pickReplacement(q: Question): Question? {
        val same = QuizBank.pickFromSubject(this, q.subjectId, usedIds, store.recentIds())
        if (same != null) return same
        return QuizBank.buildRound(this, store.config(), 1, store.recentIds() + usedIds, hashMapOf()).firstOrNull()
    }

    private fun record(q: Question, chosen: Int, correct: Boolean, costMs: Int) {
        answers.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("lock_event_id", lockId)
            // 题 id 不是 UUID 时不上报 question_id
            if (isUuid(q.id)) put("question_id", q.id)
            // seq is computed before the put, so the first record gets 1.
            put("seq", answers.length() + 1)
            put("user_answer", chosen)
            put("correct", correct)
            put("duration_ms", costMs)
            put("used_kit", false)
        })
    }

    // ---- 家长紧急解锁 ----
    private fun askParent() {
        val et = EditText(this).apply {
            hint = "家长 PIN"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        AlertDialog.Builder(this)
            .setTitle("请家长解锁")
            .setMessage("输入家长 PIN 可结束本次答题并解锁。")
            .setView(et)
            .setPositiveButton("解锁") { _, _ ->
                if (et.text.toString() == repo.prefs.parentPin) unlockFromParent()
                else b.tvFeedback.text = "PIN 不正确"
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun unlockFromParent() { closeLock("parent_unlocked") }

    private fun unlock() { closeLock("unlocked") }

    /**
     * Lock task stops before finish. The saved state is cleared, so the next launch starts a new
     * round. current is cleared, so companion calls become no-ops.
     */
    private fun closeLock(result: String) {
        if (unlocking) return  // 自然解锁与家长远程解锁可能撞；只让第一个生效
        unlocking = true
        runCatching { stopLockTask() }
        store.recordUnlock(correctCount)
        // Adds this round's ids, including replaced ones, to the recent list that later rounds
        // exclude.
        store.addRecent(usedIds.toList())
        store.clearLockState()
        GuardService.reset(this)
        enqueueReport(result)
        active = false
        current = null
        finish()
        overridePendingTransition(0, 0)
        // 电视：若媒体是我们暂停的，解锁后恢复
        runCatching { TvMediaGate.resumeIfOurs(this) }
    }

    /**
     * The event id is lockId, the same value every answer record carries as lock_event_id.
     */
    private fun enqueueReport(result: String) {
        val ev = JSONObject().apply {
            put("id", lockId)
            put("policy_version", store.config().policyVersion)
            put("kind", "quiz")
            put("started_at", iso(startedAt))
            put("ended_at", iso(System.currentTimeMillis()))
            // Replacements overwrite slots in place, so this counts slots (original plus stacked),
            // not attempts.
            put("question_total", questions.size)
            put("question_wrong", wrongTotal)
            // 本锁定是否在无网期间发生
            put("offline", !repo.online)
            put("result", result)
        }
        repo.queue.addLockEvent(ev)
        // 逐题作答一并入队
        for (i in 0 until answers.length()) answers.optJSONObject(i)?.let { repo.queue.addAnswer(it) }
        // Flushes off the main thread, and any exception is caught there.
        io.execute { runCatching { repo.flushReports() } }
    }

    /**
     * Formats milliseconds as UTC ISO-8601 with a literal Z. For example, 0 becomes
     * 1970-01-01T00:00:00.000Z.
     */
    private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /**
     * Accepts only the 8-4-4-4-12 hex form, in either letter case.
     */
    private fun isUuid(s: String): Boolean =
        s.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$".toRegex())

    // 被拉到后台（比如点了通知）→ 700ms 后弹回去，不让它被绕开
    override fun onPause() {
        super.onPause()
        // Finishing or unlocking skips the relaunch. Any earlier pending relaunch is removed first
        // so only one is queued.
        if (!unlocking && !isFinishing) {
            relaunch?.let { handler.removeCallbacks(it) }
            relaunch = Runnable {
                if (!unlocking && !isFinishing) {
                    runCatching {
                        // NEW_TASK is needed when starting from this context. The start may create
                        // a fresh instance, which is why onDestroy compares current before
                        // clearing it.
                        startActivity(Intent(this, QuizLockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    }
                }
            }
            handler.postDelayed(relaunch!!, 700)
        }
    }

    /**
     * Returning within 700 ms cancels the pending relaunch.
     */
    override fun onResume() {
        super.onResume()
        relaunch?.let { handler.removeCallbacks(it) }
        hideBars()
    }

    override fun onDestroy() {
        // 未经解锁就退出时，让电视媒体门忘掉本次状态；正常解锁走 closeLock，此处不再处理
        if (!unlocking) runCatching { TvMediaGate.forget() }
        // A relaunched instance may already have replaced current and set active, so both are
        // cleared only if current still points here.
        if (current === this) { active = false; current = null }
        // Drops pending renders, grant timers and relaunches so none of them runs against a
        // destroyed page.
        handler.removeCallbacksAndMessages(null)
        io.shutdown()
        super.onDestroy()
    }

    /**
     * Builds an option background with 16 dp corners and a 1 dp border in the given colours.
     */
    private fun rounded(bg: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = dp(16).toFloat(); setColor(bg); setStroke(dp(1), stroke)
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, 16 dp gives 44 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
