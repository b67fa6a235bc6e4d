package com.solmeza.ocrvision.request

/**
 * The server's endpoints; path is appended to the base address from R.string.speech_server_url.
 */
enum class RequestAPIType(val path: String) {
    SPEECH_TO_TEXT("speech-to-text")
}
