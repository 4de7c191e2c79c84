/*
 * Publishes itself in the static instance between connection and unbind, so other code can tell
 * that the user has enabled it. It ignores every event.
 */
package com.telvirio.child

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** 屏幕读取服务：连上时 instance 有值，电视首页据此提示是否已开启。 */
class ShotAccessibilityService : AccessibilityService() {
    companion object { @Volatile var instance: ShotAccessibilityService? = null }

    override fun onServiceConnected() { super.onServiceConnected(); instance = this }

    override fun onUnbind(intent: Intent?): Boolean { instance = null; return super.onUnbind(intent) }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
