/*
 * Wraps the DevicePolicyManager and ActivityManager calls the quiz lock needs: a device-owner
 * check, adding this package to the lock-task allow list, and reading the current lock-task state.
 */
package com.telvirio.child

import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** 设备所有者（DO）：有了它答题锁才能进入 LockTask，Home 键和多任务都离不开。 */
object DeviceOwner {
    private fun dpm(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)

    fun isOwner(ctx: Context) = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

    /** 把本应用加进 LockTask 白名单；返回是否已在名单里。 */
    fun ensureLockTaskAllowed(ctx: Context): Boolean = runCatching {
        val admin = ComponentName(ctx, AdminReceiver::class.java)
        val list = dpm(ctx).getLockTaskPackages(admin)
        // Appends only when the package is missing and keeps existing entries. Any exception, such
        // as the SecurityException thrown when the app is not device owner, makes the result
        // false.
        if (ctx.packageName !in list) dpm(ctx).setLockTaskPackages(admin, list + ctx.packageName)
        dpm(ctx).isLockTaskPermitted(ctx.packageName)
    }.getOrDefault(false)

    fun lockTaskMode(ctx: Context) = ctx.getSystemService(ActivityManager::class.java).lockTaskModeState
}

/** 设备管理接收器：设 DO 时指定它。 */
class AdminReceiver : DeviceAdminReceiver()
