// Stand-in for the video player SDK's JWPlayerView (a renderer, not rebuilt here): a plain view that
// keeps what it is given (the loaded item, whether it plays, fullscreen) and draws nothing.
package com.longtailvideo.jwplayer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem

class JWPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        setBackgroundColor(Color.BLACK)
    }

    var playlistItem: PlaylistItem? = null
        private set
    var isPlaying = false
        private set
    var isFullscreen = false
        private set

    fun load(item: PlaylistItem?) {
        playlistItem = item
    }

    fun play() {
        isPlaying = playlistItem != null
    }

    fun stop() {
        isPlaying = false
    }

    fun setFullscreen(fullscreen: Boolean, allowRotation: Boolean) {
        isFullscreen = fullscreen
    }

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {
        stop()
    }
}
