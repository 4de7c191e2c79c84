/*
 * Builds a screen in code that names the app and explains how to enable the screen-reading
 * service, plus a button that opens the system accessibility settings. The text is child 0 and the
 * button child 1 of the LinearLayout, which HomeTest relies on.
 */
package com.telvirio.child

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 教家长打开屏幕读取服务，并直达系统的无障碍设置。 */
class ShotGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply {
                textSize = 18f
                text = "屏幕读取服务没开。请到「设置 → 无障碍」，找到「${getString(R.string.app_name)}」，打开它并确认。"
            })
            addView(Button(context).apply {
                text = "打开无障碍设置"
                setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            })
        })
    }
}
