/*
 * Clears the session's stored cancel parameters when invoked as a callback.
 */
package com.garsaren.opensdk_android.voice_call.stream

internal class ClearCancelParamsAction(private val session: StreamSession) : () -> Unit {
    override fun invoke() {
        session.cancelParams = null
    }
}
