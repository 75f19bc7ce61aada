/*
 * Drives the browse-reward countdown: each tick updates the count_progress bar and the count_title
 * seconds label, and at the end it clears the activity's isCountingTime flag, hides count_view and
 * passes the activity's webModel to completeCount.
 */
package com.meltatec.children.activity

import android.os.CountDownTimer
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.meltatec.children.R

class BrowseCountDownTimer(private val millsInFuture: Long, private val delta: Int, countDownInterval: Long, private val client: WebViewActivityChromeClient) :
                CountDownTimer(millsInFuture, countDownInterval) {
                    override fun onFinish() {
                        client.activity.isCountingTime = false
                        client.activity.findViewById<ConstraintLayout>(R.id.count_view)!!.visibility = View.GONE
                        client.activity.completeCount(client.activity.webModel!!)
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // The delta offset starts the bar above zero; with countTime 10 (10500 ms,
                        // delta 5), the bar reads 5 at the first tick, 55 at 5250 ms left, and 105
                        // at 0.
                        val progress = (100 - millisUntilFinished * 100 / millsInFuture + delta).toInt()
                        client.activity.findViewById<ProgressBar>(R.id.count_progress)!!.progress=progress

                        val s = (millisUntilFinished / 1000).toInt()
                        client.activity.findViewById<TextView>(R.id.count_title)!!.text = "··再浏览${s}秒··"
                        // Integer division makes s reach 0 once less than 1000 ms remain, so
                        // finishing runs here and cancel stops the remaining ticks.
                        if(s<=0){
                            onFinish()
                            cancel()
                        }
                    }
                }
