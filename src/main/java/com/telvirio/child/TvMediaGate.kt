/*
 * On TV, pauses playing media before a lock and later resumes it only if this object did the
 * pausing, tracked by ours. Each key is sent as a down and up pair through AudioManager; forget
 * clears the flag without resuming.
 */
package com.telvirio.child

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent

/** 电视：出题前暂停正在播的媒体，解锁后只恢复我们暂停的那次。 */
object TvMediaGate {
    @Volatile private var ours = false

    fun pauseIfPlaying(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)!!
        if (!am.isMusicActive) return
        press(am, KeyEvent.KEYCODE_MEDIA_PAUSE)
        ours = true
    }

    fun resumeIfOurs(ctx: Context) {
        if (!ours) return
        ours = false
        press(ctx.getSystemService(AudioManager::class.java)!!, KeyEvent.KEYCODE_MEDIA_PLAY)
    }

    fun forget() { ours = false }

    private fun press(am: AudioManager, key: Int) {
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }
}
