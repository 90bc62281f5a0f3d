// Stand-in for the video player SDK's PlaylistItem: the media file and its poster image.
package com.longtailvideo.jwplayer.media.playlists

class PlaylistItem(val file: String?, val image: String?) {

    class Builder {
        private var file: String? = null
        private var image: String? = null

        fun file(file: String?) = apply { this.file = file }

        fun image(image: String?) = apply { this.image = image }

        fun build() = PlaylistItem(file, image)
    }
}
