package com.garsaren.opensdk_android.voice_call.c

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.garsaren.opensdk_android.voice_call.util.Logger

/** Audio focus for the answer's playback: asked on READY, given up on every stop. */
internal object AudioFocusManager {
    val audioManager: AudioManager by lazy {
        ContextInitializer().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Logger.log("voice_call_log") { "audio focus change: $focusChange" }
    }

    val focusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
        } else {
            null
        }
    }
}
