// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: receives what another client
// sends on its data track; messages reach the listener on the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

public class RemoteDataTrack {
    public interface Listener {
        void onMessage(RemoteDataTrack remoteDataTrack, String message);

        void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer messageBuffer);
    }

    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void receive(String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onMessage(this, message);
            }
        });
    }
}
