package com.garsaren.opensdk_android.voice_call.util

import com.google.gson.Gson
import com.google.gson.JsonObject

/** Request beans to JSON; @Transient fields (keys, headers) stay out. */
object CancelStreamJsonMapper {
    val gson = Gson()

    fun toJson(src: Any): String = gson.toJson(src)

    fun toJsonObject(src: Any): JsonObject = gson.toJsonTree(src).asJsonObject
}
