/*
 * Disables itself and counts down in whole seconds, writing each remaining value into
 * countDownText. At the end it restores the saved label and enables itself again; detaching from
 * the window ends any countdown the same way.
 */
package net.torberex.library.base.widgets

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * 获取验证码按钮：请求发送后倒计时，期间不可点击，结束后恢复原文字
 */
class VerifyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    interface OnVerifyBtnClick {
        fun onClick()
    }

    private var onVerifyBtnClick: OnVerifyBtnClick? = null
    private var countDownText = "%ss后重新获取"
    private var currTime = 60
    private var normalText: CharSequence = ""
    private var timer: CountDownTimer? = null

    fun setOnVerifyBtnClick(click: OnVerifyBtnClick) {
        onVerifyBtnClick = click
    }

    fun setCountDownText(text: String) {
        countDownText = text
    }

    fun setCurrTime(time: Int) {
        currTime = time
    }

    /** 开始倒计时并通知发送验证码 */
    fun requestSendVerifyNumber() {
        startCountDown()
        onVerifyBtnClick?.onClick()
    }

    fun startCountDown() {
        // The label is saved only when no countdown is running, so a restart mid-count keeps the
        // original text rather than a countdown string.
        if (timer == null) normalText = text
        timer?.cancel()
        isEnabled = false
        timer = object : CountDownTimer(currTime * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up, so 59001 ms left shows 60 and 1 ms left shows 1.
                text = String.format(countDownText, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                resetCounter()
            }
        }.start()
    }

    fun resetCounter() {
        timer?.cancel()
        if (timer != null) text = normalText
        timer = null
        // A value from setCurrTime lasts for one countdown only, because every reset puts the
        // length back to 60 seconds.
        currTime = 60
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        resetCounter()
        super.onDetachedFromWindow()
    }
}
