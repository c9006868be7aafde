// Stand-in for Firebase Remote Config settings (not served by any registry): holds the minimum fetch interval.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final long minimumFetchIntervalSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.minimumFetchIntervalSeconds = builder.minimumFetchIntervalSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalSeconds;
    }

    public static class Builder {

        private long minimumFetchIntervalSeconds = 43200L;

        /** Sets the minimum fetch interval in seconds. */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
