/*
 * Runs a background countdown that opens the quiz lock. A main-thread handler runs tick every
 * second. While guard_on is set and no QuizLockActivity is active, tick decrements the static
 * remainSec and starts the lock at zero. Every 30th tick, if the device is registered, it runs a
 * heartbeat on a single daemon thread. Until reset is called, remainSec stays at or below zero, so
 * each guarded tick starts the lock again.
 */
package com.telvirio.child

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.telvirio.shared.data.ConfigStore
import java.util.concurrent.Executors

/** 守护：守护开着且没在答题时每秒倒数，到点弹出答题锁；注册过就每 30 秒心跳一次。 */
class GuardService : Service() {

    companion object {
        @Volatile var running = false
        /**
         * Seconds left until the lock opens; for example, interval_min 30 gives 1800 after reset.
         */
        @Volatile var remainSec = 0

        /** 倒计时回到整段间隔。 */
        fun reset(ctx: Context) { remainSec = ConfigStore(ctx).config().intervalMin * 60 }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "guard").apply { isDaemon = true } }
    private var ticks = 0
    private val store by lazy { ConfigStore(this) }
    private val repo by lazy { ChildRepo.get(this) }

    private val tick = object : Runnable {
        override fun run() {
            // The && short-circuits, so the countdown freezes rather than decrementing while the
            // guard is off or the lock is up.
            if (store.config().guardOn && !QuizLockActivity.active && --remainSec <= 0) openLock()
            if (++ticks % 30 == 0 && repo.registered) io.execute { repo.heartbeat() }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        reset(this)
        handler.postDelayed(tick, 1000)
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        io.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun openLock() {
        if (repo.isTelevision()) TvMediaGate.pauseIfPlaying(this)
        startActivity(Intent(this, QuizLockActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(QuizLockActivity.EXTRA_STACK, true))
    }
}
