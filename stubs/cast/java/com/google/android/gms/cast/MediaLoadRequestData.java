// Stand-in for the Google Cast SDK's MediaLoadRequestData (play-services-cast is not served by the
// registry): what to load on the receiver and whether it starts playing.
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private Boolean autoplay = true;

    private MediaLoadRequestData() {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public static final class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            data.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            data.autoplay = autoplay;
            return this;
        }

        public MediaLoadRequestData build() {
            return data;
        }
    }
}
