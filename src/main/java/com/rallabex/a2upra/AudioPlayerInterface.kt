/*
 * Forwards the page's three player calls unchanged to one shared AudioPlayer; only
 * @JavascriptInterface methods are reachable from JavaScript.
 */
package com.rallabex.a2upra

import android.webkit.JavascriptInterface

/** The page's JavaScript bridge to the native player, named AndroidAudioPlayer. */
class AudioPlayerInterface(private val audioPlayer: AudioPlayer) {

    @JavascriptInterface
    fun reproducir(url: String, titulo: String) = audioPlayer.reproducir(url, titulo)

    @JavascriptInterface
    fun pausar() = audioPlayer.pausar()

    @JavascriptInterface
    fun reanudar() = audioPlayer.reanudar()
}
