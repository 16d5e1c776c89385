package com.garsaren.opensdk_android.voice_call.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager

/**
 * [force]: logged even while logging is off; [level] above 0 logs at INFO instead of DEBUG;
 * [toast]: also shown to the user.
 */
data class LogOptions(val force: Boolean = false, val level: Int = 0, val toast: Boolean = false)

object Logger {
    @Volatile private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun log(tag: String, message: () -> String) = log(tag, LogOptions(), message)

    fun log(tag: String, options: LogOptions = LogOptions(), message: () -> String) {
        if (!enabled && !options.force && !options.toast) return
        val text = message()
        Log.println(if (options.level > 0) Log.INFO else Log.DEBUG, tag, text)
        if (options.toast) {
            MainHandler.handler.post { Toast.makeText(MMVoiceCallManager.applicationContext, text, Toast.LENGTH_SHORT).show() }
        }
    }
}

object MainHandler {
    val handler = Handler(Looper.getMainLooper())

    fun get() = handler
}
