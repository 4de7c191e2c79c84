/*
 * Inflates activity_tv_home and looks up each of its views by id once: the title, the countdown,
 * the pairing box with its code and QR image, the footer, the warning and the settings button. The
 * LinearLayout cast and the !! lookups make a mismatched layout fail at inflate time.
 */
package com.telvirio.child.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvirio.child.R

/** 手写的 activity_tv_home 视图绑定。 */
class ActivityTvHomeBinding private constructor(val root: LinearLayout) {
    val tvTitle = root.findViewById<TextView>(R.id.tvTitle)!!
    val tvSub = root.findViewById<TextView>(R.id.tvSub)!!
    val tvBig = root.findViewById<TextView>(R.id.tvBig)!!
    val pairBox = root.findViewById<LinearLayout>(R.id.pairBox)!!
    val tvCode = root.findViewById<TextView>(R.id.tvCode)!!
    val imgQr = root.findViewById<ImageView>(R.id.imgQr)!!
    val tvCodeTip = root.findViewById<TextView>(R.id.tvCodeTip)!!
    val tvFooter = root.findViewById<TextView>(R.id.tvFooter)!!
    val tvWarn = root.findViewById<TextView>(R.id.tvWarn)!!
    val btnSettings = root.findViewById<Button>(R.id.btnSettings)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityTvHomeBinding(inflater.inflate(R.layout.activity_tv_home, null) as LinearLayout)
    }
}
