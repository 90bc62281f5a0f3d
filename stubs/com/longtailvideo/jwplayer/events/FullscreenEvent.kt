// Stand-in for the video player SDK's FullscreenEvent.
package com.longtailvideo.jwplayer.events

class FullscreenEvent(val fullscreen: Boolean)
