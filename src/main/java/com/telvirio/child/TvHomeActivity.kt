/*
 * Runs the TV home screen. While the device is unbound, it shows a pairing code and a QR code with
 * a countdown. Once bound, it shows the guard status, the remaining time and today's unlock count.
 * A main-thread ticker re-renders every second while the page is resumed. `syncNow` runs
 * registration and heartbeat on one background thread and posts a render back when done. Settings
 * sit behind a parent PIN dialog, and the back key is swallowed.
 */
package com.telvirio.child

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.telvirio.child.databinding.ActivityTvHomeBinding
import com.telvirio.shared.data.ConfigStore
import com.telvirio.shared.widget.QrCode

import java.util.concurrent.Executors

/**
 * 电视首页：未绑定时显示配对码和二维码；
 * 绑定后显示守护状态、剩余时长和今日答题次数，每秒刷新。
 * 电视默认全屏。进入设置需输入家长密码。
 */
class TvHomeActivity : AppCompatActivity() {

    private lateinit var b: ActivityTvHomeBinding
    private lateinit var repo: ChildRepo
    private lateinit var store: ConfigStore
    /**
     * A single daemon thread runs register, heartbeat and ticket refresh one at a time, so repo
     * network calls never overlap.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "tv-home").apply { isDaemon = true } }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main thread. It stops a second sync from being queued while one
     * is running, and `render` checks it before refreshing the ticket.
     */
    private var refreshing = false
    /**
     * Holds the code the QR bitmap was last drawn for, so the once-per-second render rebuilds the
     * bitmap only when the code changes.
     */
    private var lastCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityTvHomeBinding.inflate(layoutInflater)
        setContentView(b.root)
        repo = ChildRepo.get(this)
        store = ConfigStore(this)
        // This runs on every creation. If the service is already running, Android just delivers
        // another start command.
        startService(Intent(this, GuardService::class.java))

        // 电视全屏，隐藏系统栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())

        b.btnSettings.setOnClickListener { askPin() }
        // 让遥控器能聚焦并点中设置按钮
        b.btnSettings.isClickable = true
        b.btnSettings.isFocusable = true
        b.btnSettings.isFocusableInTouchMode = true
        b.tvWarn.setOnClickListener {
            startActivity(Intent(this, ShotGuideActivity::class.java))
        }
        syncNow()
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps repeated resumes from stacking two tickers, which would
        // render twice per second.
        handler.removeCallbacks(ticker)
        // Posting renders at once instead of waiting a second for the first tick.
        handler.post(ticker); syncNow()
    }

    /**
     * Only the ticker stops here. A `syncNow` already queued still runs and posts its render.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(ticker) }

    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    // 桌面页没有可“返回”的地方，遥控器的返回键直接吞掉
    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("桌面页没有可返回的地方")
    override fun onBackPressed() { }

    // 每秒刷新一次界面
    private val ticker = object : Runnable {
        override fun run() {
            render()
            // The ticker reschedules itself, so only `removeCallbacks` ends the loop.
            handler.postDelayed(this, 1000)
        }
    }

    private fun syncNow() {
        if (refreshing) return
        refreshing = true
        io.execute {
            // Registering first lets the heartbeat run in the same pass if registration succeeds.
            if (!repo.registered) repo.ensureRegistered(store.config().deviceName)
            if (repo.registered) repo.heartbeat()
            // Views may only be touched on the main thread, so the flag reset and render are
            // posted back there. A page destroyed in the meantime is not rendered, as its executor
            // is already shut down.
            handler.post { refreshing = false; if (!isDestroyed) render() }
        }
    }

    private fun render() {
        val bound = repo.bound
        b.pairBox.visibility = if (bound) View.GONE else View.VISIBLE
        // 已绑定但屏幕读取服务未开启时显示警示
        val shotOff = bound && ShotAccessibilityService.instance == null
        b.tvWarn.visibility = if (shotOff) View.VISIBLE else View.GONE
        if (!bound) {
            b.tvTitle.text = "等待配对"
            b.tvSub.text = "这台电视还没有绑定到家长账号"
            b.tvBig.text = ""
            b.tvFooter.text = if (!repo.online) "网络未连通：${repo.lastError}" else ""
            // 配对码：优先用 repo 当前的，为空时用本地暂存的
            val code = repo.code.ifBlank { repo.prefs.ticketCode }
            if (code.isNotBlank()) {
                // The code is grouped in threes for reading off the screen, e.g. "123456" becomes
                // "123 456".
                b.tvCode.text = code.chunked(3).joinToString(" ")
                if (code != lastCode) {
                    lastCode = code
                    b.imgQr.setImageBitmap(QrCode.encode(QrCode.bindUri(code), 520))
                }
                // Uses the repo expiry when it is positive, otherwise the stored one. For example,
                // 125000 ms left gives expSec 125, shown as "2:05 后失效"; zero or less shows "已失效".
                val expSec = ((if (repo.codeExpireAt > 0) repo.codeExpireAt else repo.prefs.ticketExpire) -
                    System.currentTimeMillis()) / 1000
                b.tvCodeTip.text = if (expSec > 0) "%d:%02d 后失效".format(expSec / 60, expSec % 60) else "已失效"
                // 配对码过期且已注册时在后台续发
                if (expSec <= 0 && !refreshing && repo.registered)
                    io.execute { repo.refreshTicket() }
            } else {
                b.tvCode.text = "······"
                b.tvCodeTip.text = "正在获取配对码…"
            }
        } else {
            val cfg = store.config()
            val guarding = GuardService.running && cfg.guardOn
            b.tvTitle.text = cfg.deviceName
            b.tvSub.text = if (guarding) "正在守护这台电视" else "守护已暂停"
            if (guarding) {
                // Negative remaining time is shown as 00:00; 125 seconds gives "02:05".
                val s = GuardService.remainSec.coerceAtLeast(0)
                b.tvBig.text = "%02d:%02d".format(s / 60, s % 60)
                b.tvFooter.text = "下次出题 · 今日已答 ${store.todayUnlocks()} 次"
            } else {
                b.tvBig.text = "已暂停"
                b.tvFooter.text = "在家长端或本机「设置」里恢复守护"
            }
        }
    }

    private fun askPin() {
        val input = android.widget.EditText(this).apply {
            hint = "家长密码"
            // Numeric password input brings up a number keypad and masks the digits.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setPadding(40, 24, 40, 24)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("进入设置")
            .setMessage("家长密码可在受控端首页长按「暂停守护」修改。")
            .setView(input)
            .setPositiveButton("进入") { _, _ ->
                if (input.text.toString() == repo.prefs.parentPin) {
                    startActivity(Intent(this, ChildMainActivity::class.java))
                } else Toast.makeText(this, "密码不对", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
