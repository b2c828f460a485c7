/*
 * Stand-in for the Google Cast SDK's LaunchOptions (play-services-cast is not served): the
 * builder member the SDK calls. Not the real Cast SDK.
 */
package com.google.android.gms.cast;

public class LaunchOptions {
    private boolean relaunchIfRunning;

    public boolean getRelaunchIfRunning() {
        return relaunchIfRunning;
    }

    public static final class Builder {
        private final LaunchOptions options = new LaunchOptions();

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            options.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return options;
        }
    }
}
