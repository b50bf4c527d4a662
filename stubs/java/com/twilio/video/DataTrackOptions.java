// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: the name of a data track.
package com.twilio.video;

public class DataTrackOptions {
    final String name;

    private DataTrackOptions(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public DataTrackOptions build() {
            return new DataTrackOptions(name);
        }
    }
}
