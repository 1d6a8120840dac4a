// Stand-in for the Google Cast SDK's RemoteMediaClient (play-services-cast-framework is not served
// by the registry): keeps the last load request, so tests can read what was sent to the device.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;

public class RemoteMediaClient {
    private MediaLoadRequestData loaded;

    public RemoteMediaClient() {
    }

    public void load(MediaLoadRequestData request) {
        loaded = request;
    }

    public MediaInfo getMediaInfo() {
        return loaded == null ? null : loaded.getMediaInfo();
    }
}
