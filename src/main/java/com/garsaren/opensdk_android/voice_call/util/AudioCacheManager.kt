package com.garsaren.opensdk_android.voice_call.util

import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import java.io.File

object AudioCacheManager {
    /** Deletes the files under filesDir/[dirName]; the folder itself stays. */
    fun clearCache(dirName: String) {
        File(MMVoiceCallManager.applicationContext.filesDir, dirName).listFiles()?.forEach { it.deleteRecursively() }
    }
}
