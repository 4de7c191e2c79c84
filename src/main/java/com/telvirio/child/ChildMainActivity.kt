/*
 * Builds the phone home screen in code. It starts GuardService and shows whether the app is device
 * owner, with the adb command to make it one. Its single button flips guard_on on tap and asks for
 * a new parent PIN on long press. guard_on lives in ConfigStore's policy JSON, so a tap rewrites
 * that JSON and renderGuard re-reads it to relabel the button. The PIN goes to ChildRepo's Prefs.
 */
package com.telvirio.child

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telvirio.shared.data.ConfigStore

/** 受控端首页（手机桌面）：第 1 项设备所有者状态；暂停/恢复守护，长按改家长 PIN。 */
class ChildMainActivity : AppCompatActivity() {

    private lateinit var store: ConfigStore
    private lateinit var btnGuard: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ConfigStore(this)
        startService(Intent(this, GuardService::class.java))
        val item1 = TextView(this).apply {
            textSize = 16f
            text = if (DeviceOwner.isOwner(this@ChildMainActivity)) "1. 已设为设备所有者：答题时会进入锁定模式。"
            else "1. 未设为设备所有者：答题页能被 Home 键离开。先删掉手机上的所有账号，再在电脑上执行：\n" +
                "adb shell dpm set-device-owner $packageName/.AdminReceiver"
        }
        btnGuard = Button(this).apply {
            // config() treats a missing guard_on as true, so the first tap on a fresh install
            // writes false. The rest of the saved policy, including its version, is written back
            // unchanged.
            setOnClickListener { store.savePolicy(store.policy().put("guard_on", !store.config().guardOn)); renderGuard() }
            setOnLongClickListener { askNewPin(); true }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(item1)
            addView(btnGuard)
        })
        renderGuard()
    }

    private fun renderGuard() { btnGuard.text = if (store.config().guardOn) "暂停守护" else "恢复守护" }

    private fun askNewPin() {
        val input = EditText(this).apply {
            hint = "新的家长 PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("修改家长 PIN")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val pin = input.text.toString()
                // A blank entry closes the dialog without saving and without a message.
                if (pin.isNotBlank()) { ChildRepo.get(this).prefs.parentPin = pin; Toast.makeText(this, "家长 PIN 已修改", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
