// Stand-in for the Google Cast SDK's CastSession (play-services-cast-framework is not served by the
// registry): a session with one stand-in Cast device, whose media client keeps what is loaded.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final String sessionId;
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    boolean connected = true;

    CastSession(String sessionId, CastDevice device) {
        this.sessionId = sessionId;
        this.device = device;
    }

    public String getSessionId() {
        return sessionId;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? client : null;
    }
}
