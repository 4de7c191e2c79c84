/*
 * Inflates activity_quiz_lock and looks up each of its views by id once, at construction. The root
 * must be a FrameLayout and every id must exist, since the cast or a !! throws during inflate
 * otherwise. Because no parent is passed, the root's own layout_ attributes are not applied.
 */
package com.telvirio.child.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.telvirio.child.R

/** 手写的 activity_quiz_lock 视图绑定。 */
class ActivityQuizLockBinding private constructor(val root: FrameLayout) {
    val tvDevice = root.findViewById<TextView>(R.id.tvDevice)!!
    val tvLockWarn = root.findViewById<TextView>(R.id.tvLockWarn)!!
    val tvProgress = root.findViewById<TextView>(R.id.tvProgress)!!
    val tvSubject = root.findViewById<TextView>(R.id.tvSubject)!!
    val tvReward = root.findViewById<TextView>(R.id.tvReward)!!
    val tvToday = root.findViewById<TextView>(R.id.tvToday)!!
    val tvStem = root.findViewById<TextView>(R.id.tvStem)!!
    val options = root.findViewById<LinearLayout>(R.id.options)!!
    val tvFeedback = root.findViewById<TextView>(R.id.tvFeedback)!!
    val kitBar = root.findViewById<LinearLayout>(R.id.kitBar)!!
    val tvKitLabel = root.findViewById<TextView>(R.id.tvKitLabel)!!
    val tvKitHint = root.findViewById<TextView>(R.id.tvKitHint)!!
    val btnHelp = root.findViewById<Button>(R.id.btnHelp)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityQuizLockBinding(inflater.inflate(R.layout.activity_quiz_lock, null) as FrameLayout)
    }
}
