/*
 * Speaks text with Android TextToSpeech. init starts the engine and switches it to Chinese once it
 * reports success. speakText flushes anything already queued, and destory shuts the engine down.
 * getInstance makes a new manager on every call.
 */
package com.daltario.ecg.utils

import android.speech.tts.TextToSpeech
import net.torberex.library.base.app.BaseApplication
import java.util.Locale

/** 语音播报 */
class TTSManager private constructor() {

    private var tts: TextToSpeech? = null

    companion object {
        fun getInstance() = TTSManager()
    }

    fun init() {
        tts = TextToSpeech(BaseApplication.baseApp) {
            if (it == TextToSpeech.SUCCESS) tts?.language = Locale.CHINA
        }
    }

    fun speakText(text: String?) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts")
    }

    fun stop() {
        tts?.stop()
    }

    fun destory() {
        tts?.shutdown()
        tts = null
    }
}
