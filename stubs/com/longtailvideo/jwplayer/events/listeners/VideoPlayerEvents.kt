// Stand-in for the video player SDK's VideoPlayerEvents listeners.
package com.longtailvideo.jwplayer.events.listeners

import com.longtailvideo.jwplayer.events.FullscreenEvent

interface VideoPlayerEvents {
    interface OnFullscreenListener {
        fun onFullscreen(fullscreenEvent: FullscreenEvent?)
    }
}
