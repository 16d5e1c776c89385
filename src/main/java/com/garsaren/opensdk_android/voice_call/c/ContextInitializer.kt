package com.garsaren.opensdk_android.voice_call.c

import android.content.ContextWrapper
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager

/** The application context that init was given, for the player's lazy start. */
internal class ContextInitializer : ContextWrapper(MMVoiceCallManager.applicationContext)
