// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: what every local track has:
// a name, an enabled flag and a release.
package com.twilio.video;

public abstract class Track {
    private final String name;
    private boolean enabled;
    boolean released = false;

    Track(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enabled) {
        if (!released) {
            this.enabled = enabled;
        }
    }

    public void release() {
        released = true;
    }
}
