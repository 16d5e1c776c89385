package com.garsaren.opensdk_android.voice_call.stream

/** Init: waiting for speech; Speech: recording; End: speech over, the file being finished. */
enum class RecordState {
    Init,
    Speech,
    End
}
