package com.garsaren.opensdk_android.voice_call

import android.content.Context
import com.garsaren.opensdk_android.network.init.INetworkConfig

/**
 * The voice call SDK's network settings. The base URL is the "base_url" setting in the
 * "voice_call" preferences, the public API host when unset.
 */
class MMVoiceCallNetworkConfigImpl(context: Context) : INetworkConfig {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override val baseUrl: String get() = preferences.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
    // The request time in seconds, which CommonParamsInterceptor also signs.
    override val commonParams: Map<String, String> get() = mapOf("unix" to (System.currentTimeMillis() / 1000).toString())
    override val swimLaneEnable: Boolean = false
    override val swimLane: String = ""

    companion object {
        const val PREFERENCES = "voice_call"
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://api.minimax.chat"
    }
}
